// Stand-in for com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider (firebase-firestore internal,
// not served): turns the signed-in user's ID-token task into the token Firestore sends.
package com.google.firebase.firestore.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestoreException;

public final class FirebaseAuthCredentialsProvider {

    int tokenCounter;

    /** A token asked for before the user changed (counter mismatch) is refused, so it is asked for again. */
    public static Object a(FirebaseAuthCredentialsProvider provider, int counter, Task task) {
        if (counter != provider.tokenCounter) {
            return Tasks.forException(new FirebaseFirestoreException("getToken aborted due to token change",
                    FirebaseFirestoreException.Code.ABORTED));
        }
        if (!task.isSuccessful()) {
            return Tasks.forException(task.getException());
        }
        return Tasks.forResult(((GetTokenResult) task.getResult()).getToken());
    }
}
