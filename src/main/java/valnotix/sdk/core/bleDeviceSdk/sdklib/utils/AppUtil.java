/*
 * Static helpers that answer two yes/no questions from Android system services: whether location
 * is switched on, and whether a service with a given class name is running. Each one answers false
 * when the context, the argument or the system service lookup is null.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;

import java.util.List;

public final class AppUtil {

    private AppUtil() {
    }

    /** True when GPS or network location is on (BLE scans need it before Android 12). */
    public static boolean getGpsStatus(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** True when a service of this app with that class name is running. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null || className == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for the whole list; on newer Android versions this deprecated
        // call returns only the caller's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // The class name must match exactly, so a simple name such as "BleEEGService" without
            // its package never matches.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
