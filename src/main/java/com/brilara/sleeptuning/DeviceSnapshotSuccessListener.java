/*
 * Success callback for two Firestore tasks of the device management screen, chosen by code: code 0
 * confirms a removal with a toast and returns to the setup form, and any other code renders a
 * fetched device document.
 */
package com.brilara.sleeptuning;

import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

import okhttp3.MediaType;

public final class DeviceSnapshotSuccessListener implements OnSuccessListener {
    public final int action;
    public final DeviceManagementActivity activity;

    public DeviceSnapshotSuccessListener(DeviceManagementActivity deviceManagementActivity, int i) {
        this.action = i;
        this.activity = deviceManagementActivity;
    }

    @Override
    public final void onSuccess(Object obj) {
        DeviceManagementActivity activity = this.activity;
        switch (this.action) {
            case 0:
                MediaType mediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                Toast.makeText(activity, R.string.device_removed, Toast.LENGTH_SHORT).show();
                activity.showSetupForm();
                return;
            default:
                com.google.firebase.firestore.DocumentSnapshot documentSnapshot = (com.google.firebase.firestore.DocumentSnapshot) obj;
                // Old content is cleared before either branch adds views. A stored document shows
                // its model, serial and status fields, and a missing one shows the setup form; any
                // of the three strings is null when its field is absent.
                activity.contentLayout.removeAllViews();
                if (documentSnapshot.exists()) {
                    activity.showDeviceStatus(documentSnapshot.getString("model"), documentSnapshot.getString("serial"), documentSnapshot.getString("status"));
                    return;
                } else {
                    activity.showSetupForm();
                    return;
                }
        }
    }
}
