/*
 * Drives the audio mode screen: on start it must play looping music and store audio_mode as the
 * session mode in the SleepPolicy preferences. Each second the clock moves advances the timer
 * text, and the stop button releases the player, finishes the screen and stores the seconds played
 * and the end time.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import policy.SleepPolicy;

/** Audio mode loops the music, counts the seconds and saves the session when stopped. */
@RunWith(RobolectricTestRunner.class)
public class AudioModeTest {
  @Test
  public void musicLoopsUntilStopThenTheSessionIsSaved() {
    ScreenTestSupport.pauseFrames();
    // Every data source reports 60 s of media with no preparation delay, so the player can start
    // at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    AudioModeActivity screen = Robolectric.buildActivity(AudioModeActivity.class).setup().get();
    assertTrue(screen.mediaPlayer.isPlaying());
    assertTrue(screen.mediaPlayer.isLooping());
    assertEquals("audio_mode", SleepPolicy.getPreferences(screen).getString("mode", null));

    // Three one-second steps, so the timer reads 00:03 and 3 played seconds are saved.
    for (int second = 0; second < 3; second++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("00:03", ((TextView) screen.findViewById(R.id.timer_text)).getText().toString());

    screen.findViewById(R.id.btn_stop).performClick();
    // Stop sets the player field to null, so code touching mediaPlayer after stop must allow for
    // null.
    assertNull(screen.mediaPlayer);
    assertTrue(screen.isFinishing());
    SharedPreferences session = SleepPolicy.getPreferences(screen);
    assertEquals("audio_mode", session.getString("mode", null));
    assertEquals(3, session.getLong("played_sec", 0));
    assertTrue(session.getLong("ended_at", 0) > 0);
  }
}
