/*
 * Defers one of three calls until run executes, with a choosing the call and b and c supplying its
 * arguments. A value of 0 passes a LoadBundleTaskProgress to a ManagedListener, 1 passes a
 * TaskCompletionSource to FirebaseFirestore.a, and any other value passes an OnProgressListener to
 * LoadBundleTask.a. The arguments are cast only inside run, so a mismatched a fails there.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class i_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public i_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                LoadBundleTask.ManagedListener.a((LoadBundleTask.ManagedListener) this.b, (LoadBundleTaskProgress) this.c);
                return;
            case 1:
                FirebaseFirestore.a((FirebaseFirestore) this.b, (TaskCompletionSource) this.c);
                return;
            default:
                LoadBundleTask.a((LoadBundleTask) this.b, (OnProgressListener) this.c);
                return;
        }
    }
}
