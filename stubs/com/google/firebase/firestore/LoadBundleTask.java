// Stand-in for com.google.firebase.firestore.LoadBundleTask (firebase-firestore, not served): the outcome of loading
// a data bundle. The in-memory store reads no bundles, so such a load ends in the failure FirestoreClient gives it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskCompletionSource;

public class LoadBundleTask {

    final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();

    public com.google.android.gms.tasks.Task<Void> getTask() {
        return completion.getTask();
    }

    public void setException(Exception exception) {
        completion.trySetException(exception);
    }
}
