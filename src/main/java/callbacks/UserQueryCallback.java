package callbacks;

import android.content.Intent;

import com.brilara.sleeptuning.LoginActivity;
import com.brilara.sleeptuning.LoginTaskListener;
import com.brilara.sleeptuning.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Ends a sign-in once the user's profile has been looked up (kind 3, target the LoginActivity):
 * a signed-in account asks for its FCM token, which LoginTaskListener writes to users/{uid}, and
 * the app goes on to MainActivity. The lookup paths call onComplete() or c(); a guest calls
 * complete() directly.
 */
public final class UserQueryCallback {

    public final int kind;
    public final Object target;
    public final String uid;

    public UserQueryCallback(int kind, Object target, String uid) {
        this.kind = kind;
        this.target = target;
        this.uid = uid;
    }

    public final void complete() {
        LoginActivity activity = (LoginActivity) this.target;
        // Guests have no users/{uid} document, so there is nothing to attach a token to.
        if (!this.uid.contains("GUEST")) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new LoginTaskListener(this.uid, 2));
        }
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    public final void onComplete() {
        complete();
    }

    public final void c() {
        complete();
    }
}
