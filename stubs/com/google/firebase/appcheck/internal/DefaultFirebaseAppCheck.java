// Stand-in for firebase-appcheck's DefaultFirebaseAppCheck (not served here): the two task
// callbacks app/handlers/SwitchRunnable forwards (store a fetched token, answer a pending request).
package com.google.firebase.appcheck.internal;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.appcheck.AppCheckToken;

public abstract class DefaultFirebaseAppCheck {
    public static void a(DefaultFirebaseAppCheck appCheck, AppCheckToken token) {
        appCheck.updateStoredToken(token);
    }

    public static void g(DefaultFirebaseAppCheck appCheck, TaskCompletionSource<Void> source) {
        appCheck.completeWithStoredToken(source);
    }

    protected abstract void updateStoredToken(AppCheckToken token);

    protected abstract void completeWithStoredToken(TaskCompletionSource<Void> source);
}
