package app.handlers;

import android.util.Log;

import com.brilara.sleeptuning.UserManager;
import com.google.android.gms.tasks.OnFailureListener;

import callbacks.UserQueryCallback;

/**
 * Failure side of the users/{uid} read at sign-in: the stored profile could not be read, so the
 * account is set up from what sign-in gave (uid, e-mail, name) and sign-in goes on.
 */
public final class ProfileFailureHandler implements OnFailureListener {

    public final UserManager manager;
    public final String uid;
    public final UserQueryCallback callback;
    public final String name;
    public final String email;

    public ProfileFailureHandler(UserManager manager, String uid, UserQueryCallback callback, String name, String email) {
        this.manager = manager;
        this.uid = uid;
        this.callback = callback;
        this.name = name;
        this.email = email;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.w("UserManager", "Profile read failed: " + e.getMessage());
        this.manager.createAccount(this.uid, this.email, this.name, this.callback);
    }
}
