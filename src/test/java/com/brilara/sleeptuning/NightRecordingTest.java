/*
 * Drives a night's EDF recording through OfflineEdfExporter without the headband SDK. recordNight
 * tells the exporter where the SDK would record and then pushes sine-wave packets through the
 * service's listener. stopAndWait ends the session and waits on the exporter's IO executor and the
 * database executor, so the file rename, side files, Downloads copies and pending upload list can
 * be checked. Other tests cover the restart back-off for a segment the SDK stopped itself, the
 * wake-date rename on its own, and an EdfWriter file read back through EdfReader.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import app.billing.RecordEventHandler;
import com.brilara.sleeptuning.db.AikaDatabase;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * A night's EDF recording. The headband SDK records only behind its licence check, so each
 * test begins where the SDK answers: onStartRecord with the path, then EEG packets.
 */
@RunWith(RobolectricTestRunner.class)
public class NightRecordingTest {

  private NeuralForegroundService service;
  private File docs;

  @Before
  public void setUp() {
    // Clears the database singleton so each test opens the database against its own application.
    AikaDatabase.instance = null;
    service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    // Recordings and their side files live in the app's external Documents directory; it is
    // created here because the tests write into it.
    docs = service.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    docs.mkdirs();
  }

  /** What the SDK does after startRecord: reports the path, then streams packets of samples. */
  private short[] recordNight(String name, int packets) {
    // The same entry point the SDK's callback reaches, given the path the SDK would report.
    new RecordEventHandler(service.offlineExporter, false).onStartRecord(new File(docs, name).getAbsolutePath());
    // packets * 125 samples in all; 8 packets give 1000.
    short[] sent = new short[packets * 125];
    for (int p = 0; p < packets; p++) {
      float[] packet = new float[125];
      for (int i = 0; i < packet.length; i++) {
        // An 80-unit sine whose index runs over the whole night, so it continues across packets;
        // rounding to short gives the values the EDF file should store.
        packet[i] = (float) (80.0 * Math.sin((p * 125 + i) / 10.0));
        sent[p * 125 + i] = (short) Math.round(packet[i]);
      }
      service.listener.onRealTimeData(packet);
    }
    return sent;
  }

  private void stopAndWait() throws Exception {
    service.endSession("manual", true);
    // An empty task waited on for up to 30 s on each executor lets endSession's queued file and
    // database work run before the checks.
    service.executors.ioExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    AikaDatabase.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void nightIsSavedUnderWakeDateCopiedToDownloadsAndQueued() throws Exception {
    short[] sent = recordNight("Aika_20261216_233000_AB12CD.edf", 8);
    // Eight hours have passed since the recording started.
    service.offlineExporter._edfSessionStartMs -= TimeUnit.HOURS.toMillis(8);
    stopAndWait();

    File night = new File(docs, "Aika_20261217_233000_AB12CD.edf");
    assertEquals(night.getAbsolutePath(), service.lastEdfPath);
    try (EdfReader reader = new EdfReader(night)) {
      // header.second reads 4, matching 1000 samples at 250 per record.
      assertEquals(4, reader.header.second);
      short[] read = reader.readChannelSamples(4, 0);
      // Sized to 4 full records, which the 1000 sent samples fill exactly.
      short[] expected = new short[1000];
      System.arraycopy(sent, 0, expected, 0, sent.length);
      assertArrayEquals(expected, read);
    }
    for (String side : new String[] {".stage", ".trace", ".info"}) {
      assertTrue(side, new File(docs, "Aika_20261217_233000_AB12CD" + side).isFile());
    }
    // No .edf.aika file is left under the original bed-date name.
    assertFalse(new File(docs, "Aika_20261216_233000_AB12CD.edf.aika").exists());

    List<String> copied = new ArrayList<>();
    for (ShadowContentResolver.InsertStatement insert : shadowOf(service.getContentResolver()).getInsertStatements()) {
      // Every copy goes to Download/Aika through MediaStore inserts.
      assertEquals("Download/Aika", insert.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
      copied.add(insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }
    assertTrue(copied.toString(), copied.containsAll(List.of("Aika_20261217_233000_AB12CD.edf",
        "Aika_20261217_233000_AB12CD.stage", "Aika_20261217_233000_AB12CD.trace", "Aika_20261217_233000_AB12CD.info")));

    // Only the renamed EDF file is queued for upload, not its side files.
    assertEquals(Collections.singleton(night.getAbsolutePath()), service.getSharedPreferences("aika_prefs", 0)
        .getStringSet("pending_uploads", Collections.emptySet()));
  }

  @Test
  public void recordingShorterThanNineteenMinutesIsDiscarded() throws Exception {
    recordNight("Aika_20261216_233000_AB12CD.edf", 4);
    // 18 minutes is under the nineteen minutes the test name sets as the limit, so the recording
    // is dropped.
    service.offlineExporter._edfSessionStartMs -= TimeUnit.MINUTES.toMillis(18);
    // A stale value shows that the discard also clears lastEdfPath.
    service.lastEdfPath = "previous";
    stopAndWait();

    assertNull(service.lastEdfPath);
    // The discard removes every file, leaving Documents empty.
    assertEquals(Collections.emptyList(), List.of(docs.list()));
    assertTrue(service.getSharedPreferences("aika_prefs", 0)
        .getStringSet("pending_uploads", Collections.emptySet()).isEmpty());
  }

  @Test
  public void autoSegmentRestartBacksOffFromTwoToHundredTwentySecondsThenGivesUp() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    main.idle();
    // The SDK auto-stopped a segment and never answers the restarts (its licence refuses).
    service.offlineExporter.scheduleRestart(0);
    // Restarts after 2, 5, 10, 30, 60 and 120 s, each checked 2 s later: the last check is at 239 s.
    main.idleFor(Duration.ofMillis(238_900));
    // At 238.9 s the final check is still queued; 0.1 s later nothing is scheduled, so no further
    // restart follows.
    assertFalse(main.getNextScheduledTaskTime().isZero());
    main.idleFor(Duration.ofMillis(100));
    assertTrue(main.getNextScheduledTaskTime().isZero());
  }

  @Test
  public void wakeDateRenameCrossesMidnightAndYear() throws Exception {
    OfflineEdfExporter exporter = service.offlineExporter;
    File edf = new File(docs, "Aika_20261231_223000_AB12CD.edf");
    assertTrue(edf.createNewFile());
    assertTrue(new File(docs, "Aika_20261231_223000_AB12CD.stage").createNewFile());
    // 22:30 plus 540 minutes is 07:30 the next day, crossing both the date and the year, so
    // 20261231 becomes 20270101; the side file with the same stem is renamed with it.
    assertEquals(new File(docs, "Aika_20270101_223000_AB12CD.edf").getAbsolutePath(),
        exporter.renameWithWakeDate(edf, 540));
    assertTrue(new File(docs, "Aika_20270101_223000_AB12CD.stage").exists());

    // Before midnight the date stays; a name without device part gets "_UNKNOWN".
    File early = new File(docs, "Aika_20261216_201500.edf");
    assertTrue(early.createNewFile());
    assertEquals(new File(docs, "Aika_20261216_201500_UNKNOWN.edf").getAbsolutePath(),
        exporter.renameWithWakeDate(early, 200));

    File other = new File(docs, "night.edf");
    assertTrue(other.createNewFile());
    // A name outside the Aika_date_time pattern returns null, and the file is left in place.
    assertNull(exporter.renameWithWakeDate(other, 480));
    assertTrue(other.exists());
  }

  @Test
  public void edfWriterRecordsReadBackByEdfReader() throws Exception {
    File file = new File(docs, "roundtrip.edf");
    EdfWriter writer = new EdfWriter();
    writer.writeHeader(file);
    short[] samples = new short[600];
    for (int i = 0; i < samples.length; i++) {
      // i * 97 - 30000 runs from -30000 to 28103 for i up to 599, inside the short range, so no
      // value wraps.
      samples[i] = (short) (i * 97 - 30000);
      writer.buffer.putShort(samples[i]);
      if (!writer.buffer.hasRemaining()) {
        // The buffer holds one record and is written out each time it fills; 600 samples give two
        // full records of 250 and leave 100 for the last.
        writer.flushBlock();
      }
    }
    writer.finalizeAndClose();

    try (EdfReader reader = new EdfReader(file)) {
      // 512 bytes: a 256-byte fixed header plus 256 bytes for the single signal, as EDF lays out
      // its header.
      assertEquals(512, reader.dataOffset);
      assertEquals(3, reader.header.second);
      assertEquals(1, reader.channels.length);
      assertEquals(250, reader.channels[0].sampleCount);
      // Three records of one second each, giving 3.0 s.
      assertEquals(3.0, reader.getDurationSeconds(), 0.0);
      short[] read = reader.readChannelSamples(3, 0);
      short[] expected = new short[750];
      System.arraycopy(samples, 0, expected, 0, samples.length);
      // The last, partial record is padded with zeros.
      assertArrayEquals(expected, read);
    }
    assertEquals(3, OfflineEdfExporter.readRecordCount(file));
    // One EEG signal and no "EDF Annotations" signal: the reserved field must not claim EDF+.
    byte[] header = java.nio.file.Files.readAllBytes(file.toPath());
    // The 44-byte reserved field at offset 192 must be all spaces, since EDF+ files mark
    // themselves there.
    assertEquals(String.format("%44s", ""), new String(header, 192, 44, "US-ASCII"));
  }
}
