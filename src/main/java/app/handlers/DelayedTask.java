/*
 * Runs one of several deferred actions, picked by kind, with target, argument and extra cast to
 * the types that action needs. It is meant for handlers and executors. Kind 0 retries a profile
 * save with the attempt count raised by one. Kind 1 runs a job on a worker, or hands the job back,
 * depending on connectivity. Kinds 2 and 3 start a session upload. Any other kind goes to the
 * overlay-cache call. If a cast does not match the kind, run throws ClassCastException.
 */
package app.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilara.sleeptuning.EdfUploader;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.local.SQLiteDocumentOverlayCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;
    public final int attempt;

    /**
     * The argument order differs from the field order: target, argument, attempt, extra, then
     * kind. Callers must pass the kind that matches the object types they supply.
     */
    public DelayedTask(Object target, Object argument, int attempt, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.attempt = attempt;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object target = this.target;
        Object extra = this.extra;
        int attempt = this.attempt;
        switch (this.kind) {
            // This case raises the attempt here, so the poster passes the attempt that just
            // failed. For example, a failed attempt 1 becomes a save call with attempt 2.
            case 0:
                ((SleepReportActivity) target).saveProfileToFirestore((String) argument, (HashMap) extra, attempt + 1);
                return;
            case 1:
                // Job, finishing runnable and worker are all unpacked from the generic fields for
                // this case.
                M0.k_2 job = (M0.k_2) argument;
                Runnable runnable = (Runnable) extra;
                S0.k_2 worker = (S0.k_2) target;
                U0.c_2 guard = worker.f;
                try {
                    T0.d_2 store = worker.c;
                    ((T0.j_2) guard).C(new K0.b_2(store, 3));
                    // Run the job now when a network is connected, otherwise hand it back for later
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) worker.a.getSystemService("connectivity")).getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        worker.a(job, attempt);
                        return;
                    }
                    ((T0.j_2) guard).C(new S0.f_2(worker, job, attempt));
                } catch (U0.a_2 e) {
                    // If a U0.a_2 is thrown, the job goes to worker.d.a with the attempt raised by
                    // one and false.
                    worker.d.a(job, attempt + 1, false);
                } finally {
                    // The finally block runs the runnable from extra on every path, including the
                    // early return after worker.a. The caller's completion step is never skipped.
                    runnable.run();
                }
                return;
            case 2:
                // Cases 2 and 3 pass the attempt through unchanged. The cast on extra picks which
                // uploadSession overload is called.
                EdfUploader.uploadSession((FirebaseUser) target, (File) argument, attempt, (Context) extra);
                return;
            case 3:
                EdfUploader.uploadSession((FirebaseUser) target, (File) argument, attempt, (NeuralForegroundService) extra);
                return;
            default:
                SQLiteDocumentOverlayCache.a((SQLiteDocumentOverlayCache) target, (byte[]) argument, attempt, (Map) extra);
                return;
        }
    }

    /**
     * Shortcut for kind 0, used by the save-retry listener. The attempt stored here is the one
     * that failed, because run adds one.
     */
    public DelayedTask(int attempt, SleepReportActivity activity, String uid, HashMap profileData) {
        this.kind = 0;
        this.target = activity;
        this.argument = uid;
        this.extra = profileData;
        this.attempt = attempt;
    }
}
