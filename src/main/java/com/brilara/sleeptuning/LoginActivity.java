/*
 * Signs a user in with Google through Firebase Auth, then completes the local and Firestore side
 * of the session. onCreate leaves at once for MainActivity when UserManager already reports an
 * authenticated session; otherwise it wires the Google and guest buttons to LoginClickListener.
 * The Google result arrives in onActivityResult, whose Firebase sign-in outcome goes to
 * LoginTaskListener. finishSignIn records the uid, marks auth_status, copies a web avatar to the
 * users document and starts the profile lookup.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import callbacks.UserQueryCallback;
import app.handlers.ProfileFailureHandler;

public class LoginActivity extends BaseActivity {

    public FirebaseAuth auth;
    public GoogleSignInClient googleClient;
    public CheckBox rememberBox;
    public UserManager session;

    public static final int REQUEST_NONE = 0;

    // Handles the result of Google sign-in initiated via the Google Sign-In Intent.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9001 is handled here; other codes stop after the super call.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. The catch
                // only logs the status code, so the user stays on this screen.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    auth.signInWithCredential(credential).addOnCompleteListener(LoginActivity.this, new LoginTaskListener(this, 0));
                }
            } catch (ApiException e) {
                Log.e("Aika_Login", "Google Error: " + e.getStatusCode());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        session = UserManager.getInstance(this);

        if (session.isAuthenticated()) {
            // finish() followed by return keeps this screen off the back stack and skips inflating
            // its layout and building the sign-in client.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        // Web Client Id from Google Console
        googleClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail().build());

        rememberBox = findViewById(R.id.cb_remember_me);
        findViewById(R.id.btn_google_login).setOnClickListener(new LoginClickListener(this, 0));
        findViewById(R.id.btn_guest_login).setOnClickListener(new LoginClickListener(this, 1));
    }

    // Finalizes the sign-in process: persists user identity locally,
    // updates the Firestore user document, and continues with the profile lookup.
    public final void finishSignIn(String name, String uid, String avatar, String email) {
        // The uid is stored first, then auth_status is written through session.target, which must
        // be the SharedPreferences that UserManager wraps; apply() saves it asynchronously.
        session.setActiveUid(uid);
        ((SharedPreferences) session.target).edit().putBoolean("auth_status", true).apply();

        if (avatar != null && !avatar.isEmpty()) {
            // An avatar already saved locally takes priority, and the account avatar only fills an
            // empty one.
            if (session.getAvatarUri().isEmpty()) {
                session.setAvatarUri(avatar);
            }
            // Sync to Firestore users collection
            if (avatar.startsWith("http")) {
                // Only avatars starting with http reach Firestore. They are merged so the user
                // document's other fields survive. An exception while issuing the write is
                // swallowed, and no listener is attached to the write's result.
                try {
                    java.util.Map<String, Object> update = new java.util.HashMap<>();
                    update.put("avatarUri", avatar);
                    com.google.firebase.firestore.FirebaseFirestore.getInstance()
                            .collection("users").document(uid)
                            .set(update, com.google.firebase.firestore.SetOptions.merge());
                } catch (Exception ignored) {
                }
            }
        }

        // Guest accounts skip the Firestore profile lookup
        UserManager manager = session;
        UserQueryCallback callback = new UserQueryCallback(3, this, uid);
        // uid must be non-null here. The test is case-sensitive, so only an upper-case GUEST
        // marker skips the read.
        if (uid.contains("GUEST")) {
            callback.complete();
        } else {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // Both handlers receive the same callback, session, uid, name and email, so the read's
            // success and failure paths carry the same context onward.
            db.collection("users").document(uid).get()
                    .addOnSuccessListener(new FirestoreSuccessHandler(callback, manager, db, uid, email, name))
                    .addOnFailureListener(new ProfileFailureHandler(manager, uid, callback, name, email));
        }
    }
}
