/*
 * Handles a failed Firestore task in one of two modes chosen by the constructor, keeping the
 * mode's values in general Object slots and casting them back in onFailure. Mode 0 serves
 * ProductPoolRepository: it counts one outstanding product fetch as finished and, when the shared
 * counter reaches zero, caches and delivers the collected list. Mode 1 serves UserManager: it logs
 * the failed query and falls back to creating an account with the same phone, password and device
 * id.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.Serializable;
import java.util.List;

import callbacks.UserQueryCallback;
import util.ErrorLogger;

public final
class ProductFetchFailureListener implements OnFailureListener { public final int mode;
    public final Object owner;
    public final Serializable extra;
    
    public final String tag;
    public final Object data;
    public final Object callback;
    public ProductFetchFailureListener(ProductPoolRepository owner, String tag, int[] extra, List data, ReminderSlotUpdater callback) {
        this.mode = 0;
        this.owner = owner;
        this.tag = tag;
        this.extra = extra;
        this.data = data;
        this.callback = callback;
    }
    public ProductFetchFailureListener(UserQueryCallback callback, UserManager owner, FirebaseFirestore firestore, String phone, String password, String deviceId) {
        this.mode = 1;
        this.owner = owner;
        this.tag = phone;
        this.extra = password;
        this.data = deviceId;
        this.callback = callback;
    }
    @Override
    public final void onFailure(Exception e) {
        switch(this.mode) {
            case 0: {
                ProductPoolRepository owner = (ProductPoolRepository)this.owner;
                Log.e("ProductPool", "\u83b7\u53d6\u4ea7\u54c1 " + this.tag + " \u5931\u8d25: " + e.getMessage());
                int[] extra = (int[])this.extra;
                // extra is an array shared by reference, so listeners that hold the same array
                // count down together. For example, starting at 3, two failures leave 1 and do
                // nothing; the third reaches 0 and calls cacheAndNotify. The equality test fires
                // only as the counter reaches zero.
                extra[0] = extra[0] - 1;
                if (extra[0] == 0) {
                    owner.cacheAndNotify((List)this.data, (ReminderSlotUpdater)this.callback);
                }
                break;
            }
            case 1: {
                UserManager owner = (UserManager) this.owner;
                ErrorLogger.logExceptionMessage(e, new StringBuilder("Step2 \u67e5\u8be2\u5931\u8d25: "), "UserManager");
                UserQueryCallback callback = (UserQueryCallback)this.callback;
                String phone = this.tag;
                String password = (String)this.extra;
                String deviceId = (String)this.data;
                // A failed lookup is treated as a cue to create the account rather than reported
                // to the callback.
                owner.createAccount(phone, password, deviceId, callback);
                break;
            }
        }
    }
}
