// Stand-in for com.google.firebase.firestore.core.TransactionRunner (firebase-firestore internal, not served): runs
// a transaction function once against the in-memory store and completes its task with the outcome.
package com.google.firebase.firestore.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.util.Function;

public class TransactionRunner {

    final Function<Transaction, Task> updateFunction;
    final TaskCompletionSource result = new TaskCompletionSource();

    public TransactionRunner(Function<Transaction, Task> updateFunction) {
        this.updateFunction = updateFunction;
    }

    public Task run() {
        b(this);
        return result.getTask();
    }

    /** One attempt: the in-memory store has no concurrent writers, so no attempt is retried. */
    public static void b(TransactionRunner runner) {
        try {
            Task outcome = runner.updateFunction.apply(new Transaction());
            if (outcome.isComplete() && outcome.isSuccessful()) {
                runner.result.trySetResult(outcome.getResult());
            } else if (outcome.isComplete()) {
                runner.result.trySetException(outcome.getException());
            } else {
                final TaskCompletionSource result = runner.result;
                outcome.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            result.trySetResult(task.getResult());
                        } else {
                            result.trySetException(task.getException());
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            runner.result.trySetException(e);
        }
    }
}
