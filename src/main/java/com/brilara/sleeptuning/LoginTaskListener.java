/*
 * Reacts to finished Play services tasks in three ways chosen by kind: 0 completes a Firebase
 * sign-in with the current user's profile, 1 opens the Google sign-in screen with request code
 * 9001, and any other kind writes the FCM token to the user's Firestore document. Target is a
 * LoginActivity for kinds 0 and 1 and the uid string otherwise.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

public final class LoginTaskListener implements OnCompleteListener {

    public final int kind;
    public final Object target;

    public LoginTaskListener(Object target, int k) {
        this.kind = k;
        this.target = target;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0: {
                LoginActivity la = (LoginActivity)this.target;
                int requestNone = LoginActivity.REQUEST_NONE;
                la.getClass();
                if (task.isSuccessful()) {
                    FirebaseUser loginAccount = la.auth.getCurrentUser();
                    // A failed task, or a successful one with no current user, does nothing and
                    // logs nothing.
                    if (loginAccount != null) {
                        // A missing photo becomes an empty string, while email and display name
                        // are passed on as returned and may be null.
                        String photoUrl = loginAccount.getPhotoUrl() != null ? loginAccount.getPhotoUrl().toString() : "";
                        FirebaseUser user = loginAccount;
                        String email = loginAccount.getEmail();
                        String username = user.getDisplayName();
                        user.getUid().substring(user.getUid().length() - 6).toUpperCase();
                        la.finishSignIn(username, user.getUid(), photoUrl, email);
                    }
                }

                return;
            }

            case 1: {
                LoginActivity la = (LoginActivity)this.target;
                // The task result is not checked, so sign-in starts whether or not the sign-out
                // succeeded.
                la.startActivityForResult(la.googleClient.getSignInIntent(), 9001);
                return;
            }

            default: {
                String uid = (String)this.target;
                int requestNone = LoginActivity.REQUEST_NONE;
                if (!task.isSuccessful()) {
                    Log.w("Aika_Login", "FCM token fetch failed", task.getException());
                } else {
                    String token = (String)task.getResult();
                    // A null or empty token skips the write; update changes only fcm_token on an
                    // existing users document and reports through the success and failure
                    // listeners.
                    if (token != null && !token.isEmpty()) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        db.collection("users").document(uid).update("fcm_token", token).addOnSuccessListener(new TaskSuccessListener(0)).addOnFailureListener(new LoggingFailureListener(0));
                    }
                }
            }
        }
    }
}
