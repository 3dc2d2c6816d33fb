package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the app holds the permissions a BLE scan / connection needs. Only checks; the app asks
 * for them.
 */
public final class PermissionManage {

    private PermissionManage() {
    }

    /** BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, ACCESS_FINE_LOCATION before. */
    public static boolean checkRequiredPermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(activity, Manifest.permission.BLUETOOTH_SCAN)
                    && granted(activity, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * checkRequiredPermission, and up to Android 9 also WRITE_EXTERNAL_STORAGE (the recording is
     * written to shared storage there).
     */
    public static boolean checkStorageRequiredPermission(Activity activity) {
        if (!checkRequiredPermission(activity)) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return true;
    }

    private static boolean granted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
