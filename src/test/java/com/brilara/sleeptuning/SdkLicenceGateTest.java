package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.MeditationSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.interfaces.DataMergeListener;
import valnotix.sdk.core.fsm.MeditationManager;

/**
 * BrilaRaApplication asks for the SDK licence at start; the licence server refuses, so
 * UserManager reports the failure, initSDK is never run and the SDK's gated calls answer as
 * unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLicenceGateTest {

  /** The licence request of Application.onCreate runs on the "sdk-auth" thread. */
  private static void awaitLicenceAnswer() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if ("sdk-auth".equals(t.getName())) {
        t.join(10_000);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void appStartLicenceRefusedEndsInAuthFailureAndGatedCallsRefuse() throws Exception {
    awaitLicenceAnswer();
    assertTrue(ShadowLog.getLogsForTag("Aika_Core_App").stream()
        .anyMatch(l -> l.msg.startsWith("Auth failed: licence refused")));
    assertFalse(ShadowLog.getLogsForTag("Aika_Core_App").stream()
        .anyMatch(l -> l.msg.contains("ignition")));

    AppSDK sdk = AppSDK.getInstance();
    assertFalse(sdk.isAuthorized());
    assertFalse(sdk.connectBleDevice(null, "FLEX-BM01", "76:B5:E3:22:33:1C", r -> fail("no connect")));
    assertFalse(sdk.reconnectBleDevice(null, "FLEX-BM01", "76:B5:E3:22:33:1C", r -> fail("no connect")));
    assertFalse(sdk.isConnected());
    assertEquals(-1, sdk.getBattery());
    assertEquals(-1, sdk.getBodyPosition());
    assertEquals(-1, sdk.writeAnnotation(0, 0, "x"));
    assertNull(sdk.getDeviceInfo());
    assertNull(sdk.isExistOfflineData());
    assertTrue(ShadowLog.getLogsForTag("AppSDK").stream().anyMatch(l -> l.msg.contains("未授权")));
    // An offline merge asked for without a licence fails as "not connected" (EVENT_4).
    List<MergeDataEvent> failures = new ArrayList<>();
    sdk.startDataMerge("/tmp/night.edf", "uid", new DataMergeListener() {
      @Override public void mergeStart(int fileCount) { fail("no merge"); }
      @Override public void mergeProgress(int progress) { fail("no merge"); }
      @Override public void mergeFinish(String filePath) { fail("no merge"); }
      @Override public void mergeFailure(MergeDataEvent event) { failures.add(event); }
    });
    assertEquals(List.of(MergeDataEvent.EVENT_4), failures);

    // The meditation SDK is behind the same licence: nothing starts, no value arrives.
    MeditationSDK meditation = MeditationSDK.getInstance();
    meditation.startMeditationFSM("BM05");
    MeditationManager.getInstance().onMeditationValue(55f);
    assertEquals(-1f, meditation.getMeditationValue(), 0f);
    assertTrue(ShadowLog.getLogsForTag("MeditationSDK").stream().anyMatch(l -> l.msg.contains("未授权")));
  }
}
