/*
 * Handles the two clicks of the device management screen: code 0 closes the activity, and any
 * other code asks for confirmation before the device is removed. The dialog routes its remove
 * button to DialogClickListener with code 1 on the same activity, so the removal itself happens
 * only there, after the user confirms.
 */
package com.brilara.sleeptuning;

import android.view.View;

import app.billing.AlertDialogBuilder;

import okhttp3.MediaType;

public final class DeviceManagementClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceManagementActivity activity;

    public DeviceManagementClickListener(DeviceManagementActivity deviceManagementActivity, int i) {
        this.action = i;
        this.activity = deviceManagementActivity;
    }

    @Override
    public final void onClick(View view) {
        DeviceManagementActivity activity = this.activity;
        switch (this.action) {
            case 0:
                MediaType mediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                activity.finish();
                return;
            default:
                MediaType mediaType2 = DeviceManagementActivity.JSON_MEDIA_TYPE;
                AlertDialogBuilder materialAlertDialogBuilder = new AlertDialogBuilder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                materialAlertDialogBuilder.setMessageRes(R.string.device_remove_message);
                materialAlertDialogBuilder.setTitleRes(R.string.device_remove_title);
                // Remove is wired through the negative-button slot and cancel through the positive
                // one, with no listener attached to cancel.
                materialAlertDialogBuilder.setNegativeButton(R.string.remove_button, new DialogClickListener(activity, 1));
                materialAlertDialogBuilder.setPositiveButton(R.string.cancel_button, null);
                materialAlertDialogBuilder.show2();
                return;
        }
    }
}
