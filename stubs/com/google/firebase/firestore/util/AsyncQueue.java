// Stand-in for com.google.firebase.firestore.util.AsyncQueue (firebase-firestore internal, not served): the two
// helpers the app's merged lambda classes call.
package com.google.firebase.firestore.util;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public final class AsyncQueue {

    private AsyncQueue() {
    }

    /** Runs the task, keeps what it threw in thrown[0], then lets the waiting thread go on. */
    public static void b(Runnable task, Throwable[] thrown, Semaphore done) {
        try {
            task.run();
        } catch (Throwable t) {
            thrown[0] = t;
        }
        done.release();
    }

    /** Calls the callable on the executor and completes result with its value or failure. */
    public static void c(final Callable callable, Executor executor, final TaskCompletionSource result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    result.setResult(callable.call());
                } catch (Exception e) {
                    result.setException(e);
                }
            }
        });
    }
}
