/*
 * Shows a blank screen and immediately asks for location and microphone access in one system
 * dialog, adding notification access on API 33 and later. The launcher is registered in a field
 * initializer so that it exists before the activity starts, as the result API requires. The
 * combined grant map goes to BatchResultCallback with code 10.
 */
package com.brilara.sleeptuning;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import callbacks.BatchResultCallback;

import java.util.ArrayList;

public class OnboardingActivity
        extends BaseActivity {

    public static final int REQUEST_CODE = 0;
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new BatchResultCallback(this, 10)
            );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsLogger.makeBarsTransparent(this);

        View content = new View(this);
        content.setBackgroundColor(0xFF060D1A);
        setContentView(content);

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.RECORD_AUDIO");
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        // A zero-length array lets toArray allocate one of the right size.
        String[] array = new String[0];
        permissionLauncher.launch(
                permissions.toArray(array)
        );
    }
}
