// Stand-in for a renamed gRPC/Firestore channel state (app/billing/DispatchRunnable cases 4 and 7,
// app/task/TaskRunnable case 4): the live transport, its pending state and the executor it runs on.
package channel;

import java.util.concurrent.Executor;

public final class FirestoreFailureListener {
    public TransportListener transportListener;
    public Object pendingState;
    public final Executor executor;
    public volatile boolean completed;
    public volatile boolean cancelled;

    public FirestoreFailureListener(Executor executor) {
        this.executor = executor;
    }
}
