/*
 * Handles one dialog button click by running the action picked by the kind given at construction,
 * with the target cast to the type that kind expects. Kind 0 dismisses the service alarm, kind 1
 * deletes the primary device record, kind 2 slides a swiped row back, kind 3 signs out, and any
 * other kind stops a CbtiHubActivity dismiss task. A target of the wrong type throws
 * ClassCastException on click.
 */
package com.brilara.sleeptuning;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.brilara.sleeptuning.cbti.CbtiHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import okhttp3.MediaType;
import app.tasks.DismissTask;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object object, int n) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        Object target = this.target;
        switch (this.kind) {
            default: {
                int initialTab = CbtiHubActivity.INITIAL_TAB;
                CbtiHubActivity activity = (CbtiHubActivity) target;
                DismissTask dismissTask = activity.dismissTask;
                // A dismiss task may not exist. When one does, it is removed from the main handler
                // so it does not run after this click.
                if (dismissTask != null) {
                    activity.mainHandler.removeCallbacks(dismissTask);
                }
                break;
            }
            case 2: {
                LinearLayout linearLayout = (LinearLayout) target;
                // Brings the row back to x = 0 over 150 ms, undoing the leftward drag that
                // SwipeDeleteListener applied.
                linearLayout.animate().translationX(0.0f).setDuration(150L).start();
                break;
            }
            case 1: {
                MediaType mediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                DeviceManagementActivity activity = (DeviceManagementActivity) target;
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user there is no uid to build users/{uid}/devices/primary, so
                // the click does nothing.
                if (currentUser != null) {
                    FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid())
                            .collection("devices").document("primary").delete()
                            .addOnSuccessListener(new DeviceSnapshotSuccessListener(activity, 0));
                }
                break;
            }
            case 0: {
                MainActivity activity = ((SleepSessionController) target).sessionManager.activity;
                NeuralForegroundService service;
                // The service reference is used only while the activity reports itself bound;
                // otherwise dismissAlarm is skipped.
                if (activity.serviceBound) {
                    service = activity.neuralService;
                } else {
                    service = null;
                }
                if (service != null) {
                    service.dismissAlarm();
                }
                break;
            }
            case 3: {
                UserManagementActivity activity = (UserManagementActivity) target;
                activity.profileStore.signOut();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(335544320);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
