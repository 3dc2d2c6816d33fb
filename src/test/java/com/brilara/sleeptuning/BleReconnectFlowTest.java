package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import standin.backend.BackendServer;

/**
 * The headband auto-reconnect of the main screen runs up to the SDK's licence check, which
 * refuses, and the attempt ends as the reconnect manager's own rules say.
 */
@RunWith(RobolectricTestRunner.class)
public class BleReconnectFlowTest {

  private static final String MAC = "76:B5:E3:22:33:1C";
  private BackendServer backend;

  @Before
  public void setUp() throws Exception {
    BleReconnectManager.instance = null;
    UserManager.instance = null;
    backend = BackendServer.startAndPointApp(0);
  }

  @After
  public void tearDown() {
    BleReconnectManager.instance = null;
    if (backend != null) backend.stop();
  }

  /** MainActivity.onResume's auto connect to the saved headband, as a guest opens the main screen. */
  @Test
  public void mainScreenResumeTriesSavedHeadbandUpToLicenceRefusalThenTimesOutSilently() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    app.getSharedPreferences("aika_ble_prefs", Context.MODE_PRIVATE).edit()
        .putString("ble_last_connected_mac", MAC).putString("ble_last_connected_name", "FLEX-BM01").commit();
    MainActivity main = MainScreenStarter.openAsGuest();
    BleReconnectManager manager = main.bleConnector;

    // The SDK refused the direct connect (not licensed): no result will come.
    assertEquals(1, manager.retryCount);
    assertEquals("FLEX-BM01", manager.deviceName);
    assertTrue(manager.lastFailureSilent);
    assertTrue(ShadowLog.getLogsForTag("AppSDK").stream().anyMatch(l -> l.msg.contains("未授权")));
    assertFalse(BleReconnectManager.isConnected2());

    // The attempt's 25-s watchdog gives it up, silently, and widens the back-off.
    ConnectTimeoutTask2 watchdog = manager.connectTimeoutTask;
    assertTrue(manager.mainHandler.hasCallbacks(watchdog));
    watchdog.run();
    assertTrue(manager.timeoutFired);
    assertNull(manager.connectTimeoutTask);
    assertEquals(1, manager.failureCount);
    assertEquals(1000L, manager.backoffDelay);
  }

  /** Tapping the main screen's headband status: a counted manual attempt, scan then reconnects. */
  @Test
  public void statusTapScanIsRefusedThenReconnectLoopTriesNativeReconnect() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    MainActivity main = MainScreenStarter.openAsGuest();
    BleReconnectManager manager = main.bleConnector;
    Reports reports = new Reports();
    manager.connectionListener = reports;
    main.findViewById(R.id.bci_indicator).performClick();
    // The scan was refused by the SDK: it never reports, so the manager stays scanning while the
    // screen counts the seconds of the attempt.
    assertTrue(manager.scanning);
    assertTrue(manager.manualConnect);
    assertTrue(manager.reconnectScheduled);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("\u8fde\u63a5\u4e2d 1s", main.statusText.getText().toString());

    // The loop (every second, on wall-clock time) drops a scan older than 12 s ...
    manager.scanStartTime -= 13_000;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(manager.scanning);
    // ... and its next step is the SDK's native reconnect: refused too, a silent failure.
    BleReconnectManager.tryNativeReconnect(manager, main);
    assertEquals(1, manager.nativeAttempts);
    assertEquals(1, manager.failureCount);
    assertEquals(2000L, manager.backoffDelay);
    assertTrue(reports.seen.isEmpty());
    manager.reconnectAborted = true;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(manager.reconnectScheduled);
  }

  /** Records the failure reports. */
  private static final class Reports implements BciSubscriber {
    final List<String> seen = new ArrayList<>();
    @Override public void onStateChanged(String state) { seen.add(state); }
    @Override public void onConnectionFailed() { seen.add("failed"); }
    @Override public void onRetryLimitReached() { seen.add("limit"); }
  }

  @Test
  public void failuresAreReportedFromTheSecondAndBackoffDoublesToFifteenSeconds() {
    BleReconnectManager manager = new BleReconnectManager(RuntimeEnvironment.getApplication());
    Reports reports = new Reports();
    manager.connectionListener = reports;

    manager.recordFailure(true);
    manager.recordFailure(true);
    assertTrue(reports.seen.isEmpty());
    manager.recordFailure(false);
    assertEquals(List.of("failed"), reports.seen);
    assertEquals(0, manager.failureCount);
    manager.recordFailure(false);
    assertEquals(1, reports.seen.size());

    long[] delays = new long[6];
    for (int i = 0; i < delays.length; i++) {
      manager.increaseBackoff();
      delays[i] = manager.backoffDelay;
    }
    assertEquals("[1000, 2000, 4000, 8000, 15000, 15000]", java.util.Arrays.toString(delays));
  }

  @Test
  public void directConnectStopsAtFiveAttemptsAndWaitsForASavedName() {
    BleReconnectManager manager = new BleReconnectManager(RuntimeEnvironment.getApplication());
    Reports reports = new Reports();
    manager.connectionListener = reports;
    List<String> retries = new ArrayList<>();

    // No device name saved yet: nothing is tried, the retry comes back after 2 s.
    manager.connectToMac(null, MAC, () -> retries.add("retry"));
    assertEquals(0, manager.retryCount);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of("retry"), retries);

    manager.retryCount = 5;
    manager.connectToMac(null, MAC, () -> retries.add("retry"));
    assertEquals(List.of("failed"), reports.seen);
    assertNull(manager.connectTimeoutTask);
  }
}
