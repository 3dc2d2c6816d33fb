/*
 * Gates entry to the login screen on the notification permission. On Android 13 and later it
 * requests POST_NOTIFICATIONS if that is not yet granted and continues once the result arrives. On
 * older versions, or when the permission is already granted, it goes straight on. The user's
 * answer does not change the path taken.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.compat.ActivityPermissions;
import app.support.CompatActivityBase;

public class NotificationBridgeActivity extends BaseActivity {

    /**
     * Finishing after the fade transition removes this blank screen from the back stack.
     */
    public final void navigateToLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);

        startActivity(loginIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = new View(this);
        rootView.setBackgroundColor(0xFF060D1A);
        setContentView(rootView);

        AnalyticsLogger.makeBarsTransparent(this);

        // The runtime notification permission only exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (CompatActivityBase.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED) {
                navigateToLogin();
            } else {
                ActivityPermissions.requestPermissions(this,
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 2001);
            }
        } else {
            navigateToLogin();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for request 2001 leads to login, whether it is granted, denied or empty.
        if (requestCode == 2001) {
            if (grantResults.length > 0) {
                int notifResult = grantResults[0];
            }

            navigateToLogin();
        }
    }
}
