/*
 * Renders sound through the two synthesis paths, the segment engine and the JSON script player,
 * and checks how many samples reach the audio output and that they are loud. A Robolectric shadow
 * of AudioTrack records every 16-bit sample written into one shared list, which is cleared before
 * each test. Each test joins the synthesis thread, for up to 10 s, before reading the list, and
 * all access is synchronized because the writes come from that thread.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import app.task.SleepTimer;
import epoch.Segment;
import epoch.SleepFastEngine;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The synthesis engines render sound of the asked length that is not silent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioSynthesisTest.RecordingAudioTrack.class)
public class AudioSynthesisTest {

  /** The device's audio output: keeps the 16-bit samples written to any track. */
  @Implements(AudioTrack.class)
  public static class RecordingAudioTrack extends ShadowAudioTrack {
    /**
     * Shared by every track and thread and guarded by its own monitor.
     */
    static final List<Short> WRITTEN = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      synchronized (WRITTEN) {
        for (int i = offset; i < offset + size; i++) WRITTEN.add(data[i]);
      }
      // Reports every sample as written, so the caller never sees a short write.
      return size;
    }
  }

  @Before
  public void setUp() {
    synchronized (RecordingAudioTrack.WRITTEN) {
      RecordingAudioTrack.WRITTEN.clear();
    }
  }

  /**
   * Largest absolute sample written; the tests take anything above 3000 as not silent.
   */
  static int peak() {
    int peak = 0;
    synchronized (RecordingAudioTrack.WRITTEN) {
      for (short s : RecordingAudioTrack.WRITTEN) peak = Math.max(peak, Math.abs(s));
    }
    return peak;
  }

  @Test
  public void segmentEngineRendersItsSegmentsAndReportsProgressThenTheEnd() throws Exception {
    SleepFastEngine engine = new SleepFastEngine(0x5A5A5A5A);
    List<String> events = new ArrayList<>();
    engine.callback = new SleepFastEngine.Callback() {
      @Override
      public void onProgress(int elapsedSec, int totalSec, int segment, String stageLabel) {
        events.add(elapsedSec + "/" + segment + ":" + stageLabel);
      }

      @Override
      public void onFinished() {
        events.add("end");
      }
    };
    // 1 s of pink noise at 10 Hz, then 1 s sliding to 8 Hz, both at -6 dB.
    engine.startSegments(0, new Segment[] {
        new Segment(1, 10, 10, 0.8, 0.8, 0, -6), new Segment(1, 10, 8, 0.8, 0.6, 1, -6)});
    // Rendering runs on its own thread, and joining it makes the sample count final; the expected
    // count is 2 segments × 87 blocks × 512 frames × 2 channels = 178,176 shorts, a little over 2
    // s because each segment rounds up to whole blocks.
    engine.synthThread.join(10_000);
    // Idling delivers the progress and end callbacks posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();

    // Whole blocks of 512 stereo frames: ceil(44100 / 512) = 87 per segment.
    assertEquals(2 * 87 * 512 * 2, RecordingAudioTrack.WRITTEN.size());
    assertTrue(peak() > 3000);
    // Progress each second of output (the last block of 512 frames reaches second 2), then the end.
    assertEquals(List.of("0/0:Alpha guidance · stable phase", "1/1:Slowing down", "2/1:Slowing down", "end"),
        events);
    engine.release();
  }

  @Test
  public void scriptPlayerRendersTheDslScriptToItsLength() throws Exception {
    JSONObject script = new JSONObject("{\"instructions\":["
        + "{\"op\":\"CARRIER\",\"layers\":[{\"freq\":220,\"amp\":0.3}]},{\"op\":\"PINK_NOISE\",\"amp\":0.4},"
        + "{\"op\":\"FADE_IN\",\"durSec\":0.1},{\"op\":\"AM_SWEEP\",\"durSec\":1.5,\"fromHz\":10,\"toHz\":6,\"depth\":0.8},"
        + "{\"op\":\"CONCAT\"},{\"op\":\"WHITE_NOISE\",\"amp\":0.2},{\"op\":\"VOLUME\",\"db\":-6},"
        + "{\"op\":\"AM_HOLD\",\"durSec\":0.5,\"hz\":4,\"depth\":0.5}]}");
    SleepTimer player = new SleepTimer(script, 7);
    player.start();
    // Waits for the render thread, after which the player must report that it is not playing.
    player.thread.join(10_000);

    // Two segments, 1.5 s and 0.5 s, of stereo 44.1 kHz: 2 s in all.
    assertEquals(2 * 44100 * 2, RecordingAudioTrack.WRITTEN.size());
    // The count above is 2 s × 44100 frames × 2 channels = 176,400 shorts, with no rounding up to
    // blocks.
    assertTrue(peak() > 3000);
    assertTrue(!player.isPlaying());
  }

  @Test
  public void scriptWithoutModulationPlaysNothing() throws Exception {
    // A script holding only noise, with no AM op, has no segments, so its thread ends without
    // writing any sample.
    SleepTimer player = new SleepTimer(new JSONObject("{\"instructions\":[{\"op\":\"PINK_NOISE\"}]}"), 1);
    player.start();
    player.thread.join(10_000);
    assertEquals(0, RecordingAudioTrack.WRITTEN.size());
    assertTrue(!player.isPlaying());
  }
}
