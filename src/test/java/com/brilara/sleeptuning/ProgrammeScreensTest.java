/*
 * Follows a programme from the main screen's first slot to AkpSleepActivity. It checks the
 * screen's title, stage line, progress range and volume, its playback, and the session it stores.
 * setUp pauses frames, binds the neural service and seeds one slot and one pool product, and
 * records their paths in seeded so clearSeeded removes them before and after each test. One test
 * expects playback through screen.engine; the other expects a script played through screen.timer,
 * with AudioTrack shadowed to record samples.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import app.task.SleepTimer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import policy.SleepPolicy;

/** A structured programme from the main screen opens its own screen, which plays and records it. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeScreensTest {
  /**
   * Paths of the records seeded for the current test, so that teardown deletes exactly those.
   */
  private final List<String> seeded = new ArrayList<>();

  @Before
  public void setUp() {
    ScreenTestSupport.pauseFrames();
    ScreenTestSupport.bindNeuralService();
    // Clearing before seeding removes anything a failed earlier run left under these paths.
    ScreenTestSupport.clearSeeded(seeded);
    // Slot number 1 for this app points at p_nap, whose pool entry is a sleep-fast programme of
    // type 4; the test expects it to open as nap_boost.
    ScreenTestSupport.seed(seeded, "distribution_slots/s1", "appId", "sleep_tuning", "slotNumber", 1L,
        "currentProductId", "p_nap");
    ScreenTestSupport.seed(seeded, "product_pool/nap", "product_id", "p_nap", "name", "Nap Boost",
        "is_sleep_fast", true, "sleep_fast_type", 4L);
  }

  @After
  public void tearDown() {
    ScreenTestSupport.clearSeeded(seeded);
  }

  /** Taps the main screen's first slot and confirms: the screen its programme opens. */
  private static Intent openFirstSlot() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ScreenTestSupport.settle();
    main.findViewById(R.id.optSlot1).performClick();
    // Tapping a slot raises a platform AlertDialog, found through ShadowAlertDialog; its positive
    // button starts the programme.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The programme's script is looked for on a worker; without one its screen opens.
    Intent next = null;
    // The start comes after worker work, so the intent may appear only after several settle
    // passes; if it is still null after 20 passes, the assert fails.
    for (int i = 0; i < 20 && next == null; i++) {
      ScreenTestSupport.settle();
      next = shadowOf(main).getNextStartedActivity();
    }
    assertNotNull(next);
    assertEquals(AkpSleepActivity.class.getName(), next.getComponent().getClassName());
    return next;
  }

  @Test
  public void napProgrammeOpensItsScreenWhichPlaysAndRecordsTheSession() {
    Intent next = openFirstSlot();
    assertEquals("nap_boost", next.getStringExtra("product_id"));

    ActivityController<AkpSleepActivity> controller = Robolectric.buildActivity(AkpSleepActivity.class, next).setup();
    AkpSleepActivity screen = controller.get();
    assertEquals("NapBoost", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    // Expected values for the nap programme: the stage line, a progress maximum of 2100 and a
    // starting volume of 65.
    assertEquals("Alpha guidance · stable phase", screen.stageText.getText().toString());
    assertEquals(2100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getMax());
    assertEquals(65, ((SeekBar) screen.findViewById(R.id.volume_seekbar)).getProgress());
    // The session flag is already set once setup has finished.
    assertTrue(BrilaRaApplication.sleepSessionActive);
    // No segments for the programme: the engine plays its built-in profile.
    for (int i = 0; i < 20 && !screen.engine.running.get(); i++) ScreenTestSupport.settle();
    assertTrue(screen.engine.running.get());

    // btn_action ends the session: the screen finishes, and after pause, stop and destroy the
    // engine is released to null and the flag is cleared.
    screen.findViewById(R.id.btn_action).performClick();
    assertTrue(screen.isFinishing());
    controller.pause().stop().destroy();
    assertNull(screen.engine);
    assertFalse(BrilaRaApplication.sleepSessionActive);
    // SleepPolicy's preferences hold the finished session: mode nap_boost, morning_shown false,
    // and ended_at not before started_at.
    SharedPreferences session = SleepPolicy.getPreferences(screen);
    assertEquals("nap_boost", session.getString("mode", null));
    assertFalse(session.getBoolean("morning_shown", true));
    assertTrue(session.getLong("ended_at", 0) >= session.getLong("started_at", 0));
  }

  @Test
  @Config(shadows = AudioSynthesisTest.RecordingAudioTrack.class)
  public void calmProgrammeScreenPlaysTheCalmScript() throws Exception {
    // Seeding the same pool path again with type 3 replaces the nap entry, so the same slot now
    // opens calm.
    ScreenTestSupport.seed(seeded, "product_pool/nap", "product_id", "p_nap", "name", "Calm",
        "is_sleep_fast", true, "sleep_fast_type", 3L);
    Intent next = openFirstSlot();
    assertEquals("calm", next.getStringExtra("product_id"));
    // WRITTEN is filled from the player thread, so it is cleared and read only while holding its
    // lock.
    List<Short> written = AudioSynthesisTest.RecordingAudioTrack.WRITTEN;
    synchronized (written) {
      written.clear();
    }
    ActivityController<AkpSleepActivity> controller = Robolectric.buildActivity(AkpSleepActivity.class, next).setup();
    AkpSleepActivity screen = controller.get();
    // akp/calm.akp is read on a worker and its script played instead of the built-in profile.
    for (int i = 0; i < 100 && screen.timer == null; i++) {
      // Real sleeps give the worker reading the script time, and idling runs what it posted; the
      // loop allows up to 100 rounds of 20 ms.
      Thread.sleep(20);
      ScreenTestSupport.idle();
    }
    SleepTimer player = screen.timer;
    assertTrue(player.isPlaying());
    // While the script plays, the built-in engine stays stopped.
    assertFalse(screen.engine.running.get());
    int size = 0;
    // Waits up to 250 rounds of 20 ms, 5 seconds, until at least 2 × 44100 = 88200 samples have
    // been written.
    for (int i = 0; i < 250 && size < 2 * 44100; i++) {
      Thread.sleep(20);
      synchronized (written) {
        size = written.size();
      }
    }
    assertTrue(size >= 2 * 44100);
    // A positive peak shows the written samples are not all silence.
    assertTrue(AudioSynthesisTest.peak() > 0);

    controller.pause().stop().destroy();
    // Destroying the screen should stop the player, and joining its thread for up to 10 seconds
    // lets it end before isPlaying is checked.
    player.thread.join(10_000);
    assertFalse(player.isPlaying());
  }
}
