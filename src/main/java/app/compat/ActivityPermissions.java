/*
 * Checks every requested permission for null or empty values, drops the notification permission
 * whenever ApiChecks.meetsApiRequirement() returns false, and hands the remaining permissions to
 * RequestPermissionsDelegate. When the activity implements ActionClickListener2, the request code
 * is validated first.
 */
package app.compat;

import android.app.Activity;
import android.text.TextUtils;

import app.support.CompatActivityBase;

import app.platform.ApiChecks;

import java.util.Arrays;
import java.util.HashSet;

/** Runtime permission requests; the notification permission is skipped when the platform check fails. */
public abstract class ActivityPermissions extends CompatActivityBase {

    public static void requestPermissions(
            Activity activity, String[] permissions, int requestCode) {
        // Holds the indices of the entries to leave out, as boxed Integers; a repeated
        // notification permission gets one index per occurrence.
        HashSet skipped = new HashSet();

        for (int i = 0; i < permissions.length; i++) {
            // A single null or empty entry anywhere rejects the whole request, even if earlier
            // entries were already marked as skipped.
            if (TextUtils.isEmpty(permissions[i])) {
                throw new IllegalArgumentException(
                        ViewStringUtils.appendAndGet(
                                new StringBuilder("Permission request for permissions "),
                                Arrays.toString(permissions),
                                " must not contain null or empty values"));
            }
            if (!ApiChecks.meetsApiRequirement()
                    && TextUtils.equals(
                            permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                skipped.add(i);
            }
        }

        int skippedCount = skipped.size();
        // With nothing skipped, the caller's array is passed on unchanged. Otherwise a shorter
        // array is sized for the kept entries; for example, [CAMERA, POST_NOTIFICATIONS] with one
        // skip gives length 1.
        String[] toRequest = skippedCount > 0 ? new String[permissions.length - skippedCount] : permissions;

        if (skippedCount > 0) {
            // When every entry was skipped, nothing is requested and the request code is not
            // validated.
            if (skippedCount == permissions.length) {
                return;
            }
            // Copies the kept entries in their original order, so dst trails src by the number
            // skipped so far.
            int dst = 0;
            for (int src = 0; src < permissions.length; src++) {
                if (!skipped.contains(src)) {
                    toRequest[dst] = permissions[src];
                    dst++;
                }
            }
        }

        if (activity instanceof ActionClickListener2) {
            ((ActionClickListener2) activity).validateRequestPermissionsRequestCode(requestCode);
        }

        RequestPermissionsDelegate.requestPermissionsCompat(activity, toRequest, requestCode);
    }
}
