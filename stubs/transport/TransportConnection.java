// Stand-in for a renamed OkHttp/gRPC client transport (app/billing/DispatchRunnable cases 12 and 14).
package transport;

import java.io.IOException;
import java.util.concurrent.Executor;

public abstract class TransportConnection {
    public final Object lock = new Object();
    public final Executor executor;
    public Runnable pendingTask;
    public int maxStreams;

    protected TransportConnection(Executor executor) {
        this.executor = executor;
    }

    public abstract void onException(IOException e);

    public abstract void startPendingStreams();
}
