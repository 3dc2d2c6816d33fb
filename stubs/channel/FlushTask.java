// Stand-in for a renamed gRPC flush task (app/billing/DispatchRunnable case 8).
package channel;

public final class FlushTask {
    public final Delegate delegate;

    public FlushTask(Delegate delegate) {
        this.delegate = delegate;
    }

    public interface Delegate {
        void flush();
    }
}
