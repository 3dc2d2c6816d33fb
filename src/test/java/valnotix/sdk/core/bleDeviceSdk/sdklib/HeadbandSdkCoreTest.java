/*
 * Tests the headband SDK core under Robolectric. Synthetic frames from FlexHeadband are fed byte
 * by byte into the shared EEGHandlerRunnable, which unpacks them into EEG samples, body position
 * and wear state. BleEEGService records the stream and EDFreader reads the EDF+ file back to check
 * labels, rates, record count and values. Other cases check that a recording stopped before its
 * first second stays stopped, and that the connect FSM's named states and conditions call a
 * StateListener stub. The handler is a singleton, so setUp and tearDown reset its buffer and
 * listener around every test.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnotix.device.FlexHeadband;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valnotix.sdk.core.bleDeviceSdk.edfplus.EDFreader;
import valnotix.sdk.core.bleDeviceSdk.fsm.FSMRunnable;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleConnectFSM;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleEEGService;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.DataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StateListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.storage.EEGHandlerRunnable;
import valnotix.sdk.core.bleDeviceSdk.sdklib.storage.StorageRunnable;

/**
 * Behind the licence check: the headband's byte stream is unpacked into EEG/IMU, recorded by
 * BleEEGService/StorageRunnable and written as EDF+, and the connect FSM's states and conditions
 * act as their names say.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadbandSdkCoreTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * This is the shared singleton, so any state one test leaves in it would reach the next.
   */
  private final EEGHandlerRunnable handler = EEGHandlerRunnable.getInstance();

  @Before
  public void setUp() {
    // BM05BU unpacking (IMU at 8192 counts/g); the polling thread is not needed here.
    handler.startUnpack(true, 8);
    // The data handler is stopped straight after startUnpack, so bytes fed through onBytes are
    // unpacked without a polling thread.
    handler.stopDataHandler();
    handler.clearBuffer();
    handler.setDataListener(null);
  }

  @After
  public void tearDown() {
    handler.setDataListener(null);
    handler.clearBuffer();
  }

  /**
   * The expected value of EEG sample i: a 10 Hz sine of amplitude 50 at 250 samples per second,
   * rounded. For example, i = 6 gives 50 · sin(0.48π) ≈ 49.9, which rounds to 50.
   */
  private static int sample(int i) {
    return Math.round((float) (50 * Math.sin(2 * Math.PI * 10 * i / 250)));
  }

  private void feedSeconds(FlexHeadband band, int seconds) {
    for (int s = 0; s < seconds; s++) {
      // Each simulated second is split into notifications of at most 244 bytes, and they are fed
      // in order.
      for (byte[] n : FlexHeadband.notifications(band.nextSineSecond(10, 50, FlexHeadband.SUPINE), 244)) {
        handler.onBytes(n);
      }
    }
  }

  @Test
  public void headbandStreamIsRecordedToEdfPlusAndReadBack() throws Exception {
    // The service is created directly and records through its own StorageListener callbacks.
    BleEEGService service = Robolectric.buildService(BleEEGService.class).create().get();
    File edf = new File(tmp.getRoot(), "night.edf");
    CountDownLatch started = new CountDownLatch(1);
    List<String> events = new ArrayList<>();
    service.startRecord(edf.getPath(), "Ann", "1990-01-01", 1, new StorageListener() {
      @Override public void onStartRecord(String filePath) { events.add("start " + filePath); started.countDown(); }
      @Override public void onRecording() { }
      @Override public void onStopRecord() { events.add("stop"); }
      @Override public void onAutoStopRecord() { events.add("auto"); }
      @Override public void onRecordFailure(RecordEventCode errorCode) { events.add("fail " + errorCode); }
    });
    // The recording starts on the next whole second.
    assertTrue(started.await(3, TimeUnit.SECONDS));
    feedSeconds(new FlexHeadband(), 7);
    service.stopRecord();

    // Only start and stop were reported, with no auto-stop and no failure.
    assertEquals(List.of("start " + edf.getPath(), "stop"), events);
    EDFreader reader = new EDFreader(edf.getPath());
    assertEquals(3, reader.getNumSignals());
    assertEquals("EEG", reader.getSignalLabel(0).trim());
    assertEquals("Accel", reader.getSignalLabel(1).trim());
    assertEquals("Gyro", reader.getSignalLabel(2).trim());
    assertEquals(250.0, reader.getSampleFrequency(0), 1e-9);
    // EEG is stored at 250 Hz and acceleration at 30 Hz.
    assertEquals(30.0, reader.getSampleFrequency(1), 1e-9);
    // 7 s make one whole 5-s record and one completed with the last samples.
    assertEquals(2, reader.getNumDataRecords());
    double[] eeg = new double[2500];
    // Two 5-second records at 250 Hz hold 2500 EEG samples, of which the first 1750 are the 7
    // seconds fed.
    assertEquals(2500, reader.readPhysicalSamples(0, eeg));
    for (int i = 0; i < 1750; i++) {
      assertEquals("EEG sample " + i, sample(i), eeg[i], 0.0);
    }
    // The padded tail of the second record ends with sample 1749, the last one fed.
    assertEquals(sample(1749), eeg[2499], 0.0);
    double[] accel = new double[300];
    // Two 5-second records at 30 Hz give 300 acceleration values.
    assertEquals(300, reader.readPhysicalSamples(1, accel));
    // Lying on the back: gravity on z, stored in mg.
    assertEquals(0.0, accel[0], 0.0);
    assertEquals(1000.0, accel[2], 0.0);
    assertEquals(1000.0, accel[299], 0.0);
    reader.close();
  }

  /** A stop before the start's first whole second leaves the recording stopped. */
  @Test
  public void recordingStoppedBeforeItsFirstSecondStaysStopped() throws Exception {
    StorageRunnable recording = new StorageRunnable();
    recording.startRecord(RuntimeEnvironment.getApplication(), new File(tmp.getRoot(), "short.edf").getPath(),
        "", "", 35, "", new boolean[] {true, true, true}, null);
    recording.stopRecord();
    // The sleep is longer than one second, so a deferred start would already have fired by the
    // time isRecord is checked.
    Thread.sleep(1200);
    assertFalse(recording.isRecord());
  }

  @Test
  public void packetsSplitAcrossNotificationsAreUnpackedAfterNoise() {
    List<float[]> eegPackets = new ArrayList<>();
    handler.setDataListener(new DataListener() {
      @Override public void onRealTimeData(double[] eeg, double[] ch1, double[] ch2, boolean isRealTime) { }
      // Only the raw float overload records packets; the other callbacks are ignored.
      @Override public void onRealTimeData(float[] eegSource, boolean isRealTime) { eegPackets.add(eegSource); }
      @Override public void onRealTimeFilterData(float[] filteredEeg) { }
    });
    FlexHeadband band = new FlexHeadband();
    // Bytes before a frame mark and a frame cut into 20-byte notifications.
    handler.onBytes(new byte[] {1, 2, 3});
    for (byte[] n : FlexHeadband.notifications(band.nextSineSecond(10, 50, FlexHeadband.LEFT_SIDE), 20)) {
      handler.onBytes(n);
    }
    // Twenty-byte pieces of a single second still produce exactly one 250-sample packet, equal to
    // the sine from sample.
    assertEquals(1, eegPackets.size());
    float[] expected = new float[250];
    for (int i = 0; i < 250; i++) expected[i] = sample(i);
    assertArrayEquals(expected, eegPackets.get(0), 0f);
    // LEFT_SIDE is reported as body position 2, and the sine signal counts as worn.
    assertEquals(2, handler.getBodyPosition());
    assertTrue(handler.isWearPatch());

    // A flat signal lying prone: not worn, position prone.
    handler.onBytes(FlexHeadband.frame(new float[250], FlexHeadband.PRONE, new float[] {0, 0, 0}));
    // PRONE is reported as 3, and an all-zero EEG counts as not worn.
    assertEquals(3, handler.getBodyPosition());
    assertTrue(!handler.isWearPatch());
    // A frame whose length field is not an EEG length is skipped entirely.
    byte[] bad = FlexHeadband.frame(new float[250], FlexHeadband.SUPINE, new float[] {0, 0, 0});
    bad[2] = 0x03;
    handler.onBytes(bad);
    // The flat frame added a second packet; the frame with the altered length field added none.
    assertEquals(2, eegPackets.size());
  }

  /** Records what the FSM asks of the SDK. */
  private static final class Calls implements StateListener {
    final List<String> calls = new ArrayList<>();
    /**
     * Manufacturer and type are mutable so a test can switch the FSM's branch; every query answers
     * true except getPullResult.
     */
    String manufacturer = "ZY";
    String type = "BM05BU";
    @Override public void bindBleService() { calls.add("bind"); }
    @Override public void unbindBleService() { calls.add("unbind"); }
    @Override public boolean getBindBleServiceResult() { return true; }
    @Override public void findDevice() { calls.add("find"); }
    @Override public boolean getFindDeviceResult() { return true; }
    @Override public void closeFindDevice() { calls.add("closeFind"); }
    @Override public void connectDevice() { calls.add("connect"); }
    @Override public boolean isConnected() { return true; }
    @Override public void closeDevice() { calls.add("close"); }
    @Override public String getDeviceManufacturer() { return manufacturer; }
    @Override public String getZYDeviceType() { return type; }
    @Override public void sendQueryCommand() { calls.add("query"); }
    @Override public void sendQueryCommandHyg() { calls.add("queryHgy"); }
    @Override public boolean isReceiveMessage() { return true; }
    @Override public void sendPullCommand() { calls.add("pull"); }
    @Override public boolean getPullResult() { return false; }
    @Override public void connectSuccess() { calls.add("success"); }
    @Override public void connectFailure() { calls.add("failure"); }
  }

  @Test
  public void connectFsmStatesAndConditionsActByName() {
    // The FSM is a singleton, so the listener is removed in finally to keep it from outliving this
    // test.
    BleConnectFSM fsm = BleConnectFSM.getInstance();
    Calls calls = new Calls();
    fsm.setStateListener(calls);
    try {
      // executeState returns 0 when a state runs and -1 for an unknown name.
      assertEquals(0, fsm.executeState("init_FSM"));
      assertEquals(0, fsm.executeState("check_device_manufacturer_FSM"));
      assertTrue(fsm.executeCondition("is_zy_FSMC"));
      assertTrue(!fsm.executeCondition("is_hgy_FSMC"));
      assertEquals(0, fsm.executeState("check_device_type_FSM"));
      assertTrue(fsm.executeCondition("is_bm05b_FSMC"));
      assertEquals(0, fsm.executeState("bm05b_unpack_mode_FSM"));
      // The BM05B unpack-mode state puts the shared handler into mode 8, the same mode setUp uses.
      assertEquals(8, handler.getUnpackMode());
      // Stopped again, as in setUp, so no polling thread runs during the test.
      handler.stopDataHandler();
      // No reply to the pull yet: the pull failed.
      assertEquals(0, fsm.executeState("parse_message_FSM"));
      // Because getPullResult answers false, the pull-failure condition holds.
      assertTrue(fsm.executeCondition("pull_failure_FSMC"));
      assertEquals(0, fsm.executeState("prompt_query_timeout_FSM"));
      // Across the states run, the listener was asked, in this order, to report success, close,
      // unbind and then failure.
      assertEquals(List.of("success", "close", "unbind", "failure"), calls.calls);

      // An empty manufacturer falls back to HGY.
      calls.manufacturer = "";
      fsm.executeState("check_device_manufacturer_FSM");
      assertTrue(fsm.executeCondition("is_hgy_FSMC"));
      // Unknown names: the state fails, the condition has no answer.
      assertEquals(-1, fsm.executeState("no_such_FSM"));
      // executeCondition returns a Boolean, and null for a name it does not know.
      assertNull(fsm.executeCondition("no_such_FSMC"));

      // Without the native description the machine cannot run: the connect fails.
      calls.calls.clear();
      // With a null description, running the FSM only reports the connect as failed.
      new FSMRunnable(null, fsm).run();
      assertEquals(List.of("failure"), calls.calls);
    } finally {
      fsm.setStateListener(null);
    }
  }
}
