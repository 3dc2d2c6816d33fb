// Stand-in for a renamed gRPC channel (ManagedChannelImpl's idle handling) as
// app/billing/DispatchRunnable cases 5-7 use it.
package channel;

import rpc.FileNameBuilder;

public abstract class RecordingListener {
    public static final FileNameBuilder SHUTDOWN_STATUS = FileNameBuilder.DEFAULT.withDescription("Channel shutdown invoked");

    public SyncQueue syncQueue;
    public IdleTimer idleTimer;
    public boolean timerEnabled;

    public abstract void onIdle();

    public interface SyncQueue {
        void drain();
    }

    public interface IdleTimer {
        void reschedule();
    }
}
