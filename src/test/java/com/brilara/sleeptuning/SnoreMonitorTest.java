/*
 * Checks the snore monitor the neural service runs beside a recording, and the static helpers that
 * format its per-minute rows and name its file. The first test feeds the microphone a fake source,
 * starts a recording through the exporter's record handler, and watches the monitor thread from
 * start until endSession. The second test writes rows straight to a StringWriter. The audio source
 * and AnalyticsLogger.busyCount are both static, so tearDown resets them for later tests.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import app.billing.RecordEventHandler;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The snore monitor the service runs beside a recording. */
@RunWith(RobolectricTestRunner.class)
public class SnoreMonitorTest {
  @After
  public void tearDown() {
    ShadowAudioRecord.clearSource();
    AnalyticsLogger.busyCount = 0;
  }

  @Test
  public void recordingStartRunsTheMicrophoneMonitorUntilTheSessionEnds() throws Exception {
    // Recording audio needs this permission before the monitor can open the microphone.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    AnalyticsLogger.busyCount = 1; // the programme's own sound is playing
    // Waiting for three reads shows the monitor keeps reading rather than stopping after one
    // buffer.
    CountDownLatch listening = new CountDownLatch(3);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        listening.countDown();
        // Every read fills the requested range with one constant non-zero sample and reports the
        // full size as read.
        Arrays.fill(data, offset, offset + size, (short) 3277);
        return size;
      }
    });

    File edf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "night.edf");
    // The SDK reports the recording's start to the exporter's handler.
    new RecordEventHandler(service.offlineExporter, false).onStartRecord(edf.getPath());
    // The monitor's repository field holds the thread that is joined after the session ends.
    Thread monitor = (Thread) service.snoreMonitor.repository;
    assertTrue(listening.await(5, TimeUnit.SECONDS));
    // While recording, the marker path points at the .snore file beside the recording, with the
    // .edf replaced.
    assertEquals(new File(edf.getParentFile(), "night.snore").getPath(), ProductDrawerController.markerPath);

    // endSession stops the monitor: the thread ends within two seconds, and the marker path is
    // cleared.
    service.endSession("user", false);
    monitor.join(2000);
    assertFalse(monitor.isAlive());
    assertNull(ProductDrawerController.markerPath);
    // The file starts with its column header. Because busyCount was 1, the first row records the
    // programme's playback start.
    List<String> lines = Files.readAllLines(new File(edf.getParentFile(), "night.snore").toPath());
    assertEquals("minute,dbRms,snoringSeconds,maskedSec", lines.get(0));
    assertTrue(lines.get(1).startsWith("PLAYBACK_START,"));
  }

  /**
   * Worked example for the first row: a sum of squares of 10.24 over 1024 samples gives a mean
   * square of 0.01 and an RMS of 0.1. That is -20 dBFS, and raised by 60 it becomes 40.0. Seconds
   * are rounded to whole numbers, so 2.624 gives 3 and 1.4 gives 1.
   */
  @Test
  public void minuteRowsGiveLoudnessAbove60DbDownAndWholeSeconds() {
    StringWriter out = new StringWriter();
    PrintWriter pw = new PrintWriter(out);
    // RMS 0.1 (-20 dBFS) over 1024 samples, 2.62 s snoring, 1.4 s masked.
    ProductDrawerController.writeSnoreLine(pw, 3, 0.01 * 1024, 1024, 2.624, 1.4);
    // Silence and no samples both floor at 0.
    ProductDrawerController.writeSnoreLine(pw, 4, 0.0, 1024, 0, 0);
    // With zero samples the row still floors at 0.0 instead of dividing by zero.
    ProductDrawerController.writeSnoreLine(pw, 5, 0.0, 0, 0, 0);
    assertEquals(List.of("3,40.0,3,1", "4,0.0,0,0", "5,0.0,0,0"),
        Arrays.asList(out.toString().trim().split("\\R")));
    // A name ending .edf.aika loses both suffixes before .snore is added. A .wav name keeps its
    // extension and has .snore appended.
    assertEquals("/d/night.snore", ProductDrawerController.toSnorePath("/d/night.edf.aika"));
    assertEquals("/d/night.wav.snore", ProductDrawerController.toSnorePath("/d/night.wav"));
  }
}
