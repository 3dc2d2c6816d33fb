// Stand-in for com.google.firebase.firestore.core.FirestoreClient (firebase-firestore internal, not served): the
// static helpers the app's merged lambda classes call, done against the in-memory store. A write here is a list of
// Runnables that apply it; data bundles and named queries do not exist in the in-memory store.
package com.google.firebase.firestore.core;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.LoadBundleTask;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.TransactionOptions;
import com.google.firebase.firestore.bundle.BundleReader;
import com.google.firebase.firestore.util.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirestoreClient {

    boolean initialized;

    public static Task b(FirestoreClient client, TransactionOptions options, Function function) {
        return new TransactionRunner(function).run();
    }

    public static void c(FirestoreClient client, BundleReader reader, LoadBundleTask task) {
        task.setException(new FirebaseFirestoreException("The in-memory store reads no data bundles",
                FirebaseFirestoreException.Code.UNIMPLEMENTED));
    }

    public static void d(TaskCompletionSource result, Map data) {
        result.setResult(data);
    }

    public static void e(FirestoreClient client, List writes, TaskCompletionSource result) {
        try {
            for (Object write : writes) {
                ((Runnable) write).run();
            }
            result.setResult(null);
        } catch (RuntimeException ex) {
            result.setException(ex);
        }
    }

    public static void f(TaskCompletionSource result, Exception e) {
        result.setException(e);
    }

    /** Named queries come from data bundles, which the in-memory store has none of. */
    public static void i(FirestoreClient client, String name, TaskCompletionSource result) {
        result.setResult(null);
    }

    /** Aggregation: the count of the query's documents, under "count". */
    public static void k(FirestoreClient client, Query query, List fields, final TaskCompletionSource result) {
        FirebaseFirestore.getInstance().collection(query.path).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (!task.isSuccessful()) {
                    result.setException(task.getException());
                    return;
                }
                Map<String, Object> counts = new HashMap<>();
                counts.put("count", (long) task.getResult().size());
                result.setResult(counts);
            }
        });
    }

    public static void y(FirestoreClient client, TaskCompletionSource result, Context context, FirebaseFirestoreSettings settings) {
        client.initialized = true;
        result.setResult(null);
    }
}
