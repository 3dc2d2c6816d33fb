package app.compat;

import android.app.Activity;

/** Hands a permission request to the platform; the result comes back in onRequestPermissionsResult. */
public final class RequestPermissionsDelegate {

    private RequestPermissionsDelegate() {}

    public static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
