// Stand-in for a renamed gRPC back-off growth task (app/billing/DispatchRunnable case 13).
package channel;

public final class CounterTask {
    public final long current;
    public final Object owner;

    public CounterTask(Object owner, long current) {
        this.owner = owner;
        this.current = current;
    }
}
