/*
 * Builds a 20-second online EDF from raw big-endian shorts and writes headband offline packages
 * into a download folder. It then runs OfflineHandler or BuOfflineHandler on that folder and reads
 * the merged EDF back with EDFreader to check the spliced seconds. The Progress listener records
 * every progress step, the finished path and any failure event, so each test can assert both the
 * order of steps and how the merge ended. The last test instead fills MessageOfflineDataQueue
 * directly and checks the packet log that the download runnable writes.
 */
package valnotix.sdk.core.offlineDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnotix.device.FlexHeadband;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valnotix.sdk.core.bleDeviceSdk.edfplus.EDFreader;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.interfaces.DataMergeListener;
import valnotix.sdk.core.util.GenerateEDFUtil;

/**
 * Behind the licence check: data pulled off the headband (stored offline packages) is merged
 * into the night's EDF at the time the packages say, the online data filling the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMergeTest {

  /**
   * Each test gets a fresh root folder, so every onlineEdf call can reuse the name night.edf
   * without clashing.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Online recording of `seconds` s whose EEG in second s is s * 10 uV, lying on the back. */
  private File onlineEdf(long startMs, int seconds) throws Exception {
    File edf = new File(tmp.getRoot(), "night.edf");
    // The raw samples go to night.edf.data, beside the EDF that GenerateEDFUtil.generate is then
    // asked to build.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(edf.getPath() + ".data"))) {
      // One block per 5-second record; seconds / 5 truncates, so 20 s gives the 4 data records
      // asserted later, and any remainder would be dropped.
      for (int block = 0; block < seconds / 5; block++) {
        // 250 EEG samples per second; i / 250 picks the second within the block, so block 1 with i
        // = 300 gives (5 + 1) * 10 = 60.
        for (int i = 0; i < 1250; i++) out.writeShort((block * 5 + i / 250) * 10);
        // 150 accelerometer values interleaved x, y, z (30 per second): every third value is 1000
        // mg on z, the rest are 0.
        for (int i = 0; i < 150; i++) out.writeShort(i % 3 == 2 ? 1000 : 0);
        // Third signal: 150 zeros per block.
        for (int i = 0; i < 150; i++) out.writeShort(0);
      }
    }
    assertTrue(GenerateEDFUtil.generate(edf.getPath(), "Ann", "1990-01-01", 1, "BM05BU", startMs));
    return edf;
  }

  /**
   * Keeps each callback's data for the assertions; mergeStart is ignored.
   */
  private static final class Progress implements DataMergeListener {
    final List<Integer> steps = new ArrayList<>();
    String finished;
    MergeDataEvent failure;
    @Override public void mergeStart(int fileCount) { }
    @Override public void mergeProgress(int progress) { steps.add(progress); }
    @Override public void mergeFinish(String filePath) { finished = filePath; }
    @Override public void mergeFailure(MergeDataEvent event) { failure = event; }
  }

  /**
   * OfflineFileBean is an inner class, so it needs an enclosing runnable; only its file path, the
   * package folder, is set.
   */
  private DownLoadOfflineDataRunnable.OfflineFileBean download(File dir) {
    DownLoadOfflineDataRunnable runnable =
        new DownLoadOfflineDataRunnable(RuntimeEnvironment.getApplication(), "uid", null);
    DownLoadOfflineDataRunnable.OfflineFileBean bean = runnable.new OfflineFileBean();
    bean.setFilePath(dir.getPath());
    return bean;
  }

  @Test
  public void offlinePackageIsMergedAtItsTimeIntoNewEdf() throws Exception {
    long startMs = 1_700_000_000_000L;
    File edf = onlineEdf(startMs, 20);
    // The headband stored seconds 5..9 of the night offline: EEG -500 uV, lying on the left side.
    List<byte[]> frames = new ArrayList<>();
    for (int s = 0; s < 5; s++) {
      float[] eeg = new float[250];
      Arrays.fill(eeg, -500f);
      frames.add(FlexHeadband.frame(eeg, FlexHeadband.LEFT_SIDE, new float[] {0, 0, 0}));
    }
    File dir = tmp.newFolder("offline");
    // The two leading bytes come before the package, so the merge has to locate the package
    // instead of reading from offset 0.
    try (FileOutputStream out = new FileOutputStream(new File(dir, "1"))) {
      out.write(new byte[] {9, 9});
      // Package time is in whole seconds: startMs / 1000 + 5 is second 5 of the recording, and the
      // five one-second frames cover seconds 5 to 9.
      out.write(FlexHeadband.offlinePackage(startMs / 1000 + 5, frames));
    }

    Progress progress = new Progress();
    new OfflineHandler().mergeData(download(dir), progress, edf.getPath());

    assertEquals(null, progress.failure);
    // The exact sequence is expected, so 98 must never be reported.
    assertEquals(Arrays.asList(95, 96, 97, 99, 100), progress.steps);
    // String.replace turns night.edf into night_new.edf, so the merged file lies next to the
    // original.
    String merged = edf.getPath().replace(".edf", "_new.edf");
    assertEquals(merged, progress.finished);
    EDFreader reader = new EDFreader(merged);
    assertEquals(3, reader.getNumSignals());
    assertEquals(4, reader.getNumDataRecords());
    // 5000 = 20 s at 250 Hz.
    double[] eeg = new double[5000];
    assertEquals(5000, reader.readPhysicalSamples(0, eeg));
    for (int s = 0; s < 20; s++) {
      double expected = s >= 5 && s < 10 ? -500 : s * 10;
      // Both the first and the last sample of each second are checked, so a splice shifted by part
      // of a second fails.
      assertEquals("second " + s, expected, eeg[s * 250], 0.0);
      assertEquals("second " + s, expected, eeg[s * 250 + 249], 0.0);
    }
    double[] accel = new double[600];
    // 600 = 20 s at 30 values per second; index 5 * 30 is the x value that starts second 5, and +
    // 2 is its z.
    assertEquals(600, reader.readPhysicalSamples(1, accel));
    // Online seconds: gravity on z (1000 mg); offline seconds: on x, -1000 mg.
    assertEquals(1000.0, accel[2], 0.0);
    assertEquals(-1000.0, accel[5 * 30], 0.0);
    assertEquals(0.0, accel[5 * 30 + 2], 0.0);
    // Second 10 is online again, so the offline span ends after its five frames.
    assertEquals(1000.0, accel[10 * 30 + 2], 0.0);
    reader.close();
  }

  /** Two packages in one file, the first after a stray 0x80: each lands at its own time. */
  @Test
  public void everyPackageOfAFileIsMerged() throws Exception {
    long startMs = 1_700_000_000_000L;
    File edf = onlineEdf(startMs, 20);
    float[] eeg = new float[250];
    Arrays.fill(eeg, -500f);
    byte[] frame = FlexHeadband.frame(eeg, FlexHeadband.LEFT_SIDE, new float[] {0, 0, 0});
    File dir = tmp.newFolder("offline");
    try (FileOutputStream out = new FileOutputStream(new File(dir, "1"))) {
      // The 0x80 sits ahead of the first package; the merge must still find and place that
      // package.
      out.write(new byte[] {9, (byte) 0x80});
      // The two frames from +5 fill seconds 5 and 6; the second package at +12 fills second 12.
      out.write(FlexHeadband.offlinePackage(startMs / 1000 + 5, Arrays.asList(frame, frame)));
      out.write(FlexHeadband.offlinePackage(startMs / 1000 + 12, Arrays.asList(frame)));
    }

    Progress progress = new Progress();
    new OfflineHandler().mergeData(download(dir), progress, edf.getPath());

    assertEquals(null, progress.failure);
    EDFreader reader = new EDFreader(edf.getPath().replace(".edf", "_new.edf"));
    double[] merged = new double[5000];
    assertEquals(5000, reader.readPhysicalSamples(0, merged));
    reader.close();
    for (int s : new int[] {5, 6, 12}) assertEquals("second " + s, -500, merged[s * 250], 0.0);
    // Second 7 lies between the packages and keeps its online value, 7 * 10 = 70.
    assertEquals(70, merged[7 * 250], 0.0);
  }

  @Test
  public void missingOnlineEdfFailsWithEvent11() throws Exception {
    Progress progress = new Progress();
    // An empty package folder is paired with an EDF path that does not exist.
    new OfflineHandler().mergeData(download(tmp.newFolder("empty")), progress,
        new File(tmp.getRoot(), "absent.edf").getPath());
    assertEquals(MergeDataEvent.EVENT_11, progress.failure);
    // Two progress steps come before the failure, and mergeFinish is never called.
    assertEquals(Arrays.asList(95, 96), progress.steps);
    assertEquals(null, progress.finished);
  }

  /** The disconnected span's bin file can't be read: the merge fails instead of leaving it out. */
  @Test
  public void unreadableBinFailsTheMergeWithEvent11() throws Exception {
    File edf = onlineEdf(1_700_000_000_000L, 20);
    Progress progress = new Progress();
    // The bu folder is empty, so there is no bin file to read.
    new BuOfflineHandler().mergeData(download(tmp.newFolder("bu")), progress, edf.getPath());
    assertEquals(MergeDataEvent.EVENT_11, progress.failure);
    assertEquals(null, progress.finished);
  }

  /** Head says 2 packages; only package 1 arrives before "sent all" (status 3). */
  @Test
  public void lostLastPackageIsNotFilledWithAnEarlierOne() throws Exception {
    MessageOfflineDataQueue queue = MessageOfflineDataQueue.getInstance();
    // The queue is a shared singleton; clearing it keeps beans left by another test out of this
    // run.
    queue.clear();
    byte[] head = new byte[17];
    head[3] = 2;
    head[9] = 2;
    // The order matters: head, one data bean, then a head copy with byte 3 set to 3 (sent all), so
    // run sees the end before any package 2.
    queue.put(new OfflineDataBean(0, 1, head));
    queue.put(new OfflineDataBean(0, 2, new byte[] {0, 0, 0, 1, 1, 1, 1, 42}));
    byte[] sentAll = head.clone();
    sentAll[3] = 3;
    queue.put(new OfflineDataBean(0, 1, sentAll));

    // run is called on the test thread, so the packet log already exists when the assertions read
    // it.
    new DownLoadOfflineDataRunnable(RuntimeEnvironment.getApplication(), "uid", null).run();

    // The folder path contains the uid given to the runnable.
    File packets = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
        "offlineData/uid/offline_compress_packets.txt");
    String text = new String(java.nio.file.Files.readAllBytes(packets.toPath()));
    // The file text serves as the failure message; package 1 must be logged, and package 2 must be
    // absent rather than filled from package 1.
    assertTrue(text, text.contains("pkg#1:"));
    assertTrue(text, !text.contains("pkg#2:"));
  }
}
