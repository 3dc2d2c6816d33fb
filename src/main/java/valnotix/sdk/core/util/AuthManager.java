package valnotix.sdk.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.valnotix.license.LicenseServerClient;

import valnotix.sdk.core.interfaces.AuthorityInterface;

/**
 * The SDK's licence check: requestAuth asks the licence server (off the main thread) whether this
 * app may use the SDK on this device, and reports the answer on the main thread. Until a licence
 * has been granted isAuthorized() is false and AppSDK / MeditationSDK refuse their calls.
 */
public final class AuthManager {

    static final String SDK_VERSION = "1.0";

    private static volatile boolean authorized = false;

    private AuthManager() {
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    public static void requestAuth(Context context, final AuthorityInterface authorityInterface) {
        if (context == null) {
            deliver(authorityInterface, false, null, "no context");
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(() -> {
            String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            LicenseServerClient.Response response;
            try {
                response = new LicenseServerClient().requestLicense(app.getPackageName(), deviceId, SDK_VERSION);
            } catch (RuntimeException e) {
                authorized = false;
                deliver(authorityInterface, false, null, "licence check failed: " + e.getMessage());
                return;
            }
            authorized = response != null && response.granted;
            if (authorized) {
                deliver(authorityInterface, true, response.permissions, null);
            } else {
                deliver(authorityInterface, false, null, response == null ? "no answer" : response.message);
            }
        }, "sdk-auth").start();
    }

    private static void deliver(AuthorityInterface callback, boolean success, java.util.List<String> permissions, String message) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                callback.onAuthSuccess(permissions);
            } else {
                callback.onAuthFailure(message);
            }
        });
    }
}
