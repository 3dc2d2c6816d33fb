package valnotix.sdk.core.bleDeviceSdk.sdklib;

import com.cyteria.common.util.MyLog;

/**
 * Diagnostic log of the BLE connection: each line goes to MyLog's day file with its callers
 * (MyLog.diag) under the tag "BLE_DIAG_" + tag.
 */
public final class BleDiagLog {

    private BleDiagLog() {
    }

    public static void d(String tag, String msg) {
        MyLog.diag("BLE_DIAG_" + tag, msg);
    }
}
