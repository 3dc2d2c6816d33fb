/*
 * Handles task failures for several unrelated flows, with kind choosing the case; target and arg
 * are untyped and cast inside each case, so whoever creates this must pass the types that kind
 * expects. Kind 0 goes on with the billing flow's stored level. Kind 1 ends a product-pool load
 * with an empty slot list. Kind 2 writes a user document with no result handling. Any other kind
 * writes by uid and attaches success and failure listeners.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.util.Log;

import billing.BatchResultCallback;
import callbacks.DelayedOfflineFetch;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;

public final class SwitchingFailureListener implements OnFailureListener {
    public final int kind;
    public final Object target;
    public final Object arg;

    public SwitchingFailureListener(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }


    @Override public final void onFailure(Exception e) {
        switch (this.kind) {
            case 0:
                BatchResultCallback callback = (BatchResultCallback)this.arg;
                int level = ((BillingFlow)this.target).level;
                Activity activity = (SubscriptionActivity)callback.activity;
                // Since the tier read failed, it uses the level already on the BillingFlow and
                // takes the same UI step as the success path.
                activity.runOnUiThread(new DelayedOfflineFetch(activity, level, 3));
                return;
            case 1:
                ProductPoolRepository poolRepository = (ProductPoolRepository)this.target;
                poolRepository.getClass();

                Log.e("ProductPool", "读取 distribution_slots 失败: " + e.getMessage());
                // Cleared so the repository is not left marked as loading after the failure.
                poolRepository.loading = false;

                ReminderSlotUpdater callback1 = (ReminderSlotUpdater)this.arg;
                if (callback1 != null) {
                    // Reports an empty list with the same true flag the success path uses when it
                    // finds no slots; a null callback is skipped.
                    callback1.updateSlots(new ArrayList(), true);
                }
                return;
            case 2:
                FirebaseUser currentUser = (FirebaseUser)this.target;
                HashMap data = (HashMap)this.arg;
                int value = UserManagementActivity.DEFAULT_VALUE;
                // set() without merge options replaces the whole users/{uid} document with data.
                FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid()).set(data);
                return;
            default:
                String uid = (String)this.target;
                HashMap data1 = (HashMap)this.arg;
                int value1 = UserManagementActivity.DEFAULT_VALUE;
                // Same full-document write as kind 2, keyed by a plain uid string, with listeners
                // for the outcome.
                FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(uid)
                    .set(data1)
                    .addOnSuccessListener(new TaskSuccessListener(1))
                    .addOnFailureListener(new LoggingFailureListener(4));
        }
    }
}
