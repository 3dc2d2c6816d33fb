// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served by any reachable registry): plain
// local sign-in. There is no Firebase Auth server here: a credential signs in a local user whose uid is derived
// from the credential, nobody is signed in until then, and no e-mail can be sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Signs in the local user of this credential; the result is reached through getCurrentUser(). */
    public Task<Void> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed or has expired."));
        }
        synchronized (this) {
            currentUser = new FirebaseUser(this, FirebaseUser.uidFor(credential), credential.getProvider());
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** No account with an e-mail address exists in this local sign-in, so there is no one to send it to. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.forException(new FirebaseException(
                "There is no user record corresponding to this identifier. The user may have been deleted."));
    }

    synchronized void removeUser(FirebaseUser user) {
        if (currentUser == user) {
            currentUser = null;
        }
    }
}
