// Stand-in for a renamed gRPC holder (app/billing/DispatchRunnable case 5).
package channel;

public final class RecordingHolder {
    public final Object target;

    public RecordingHolder(Object target) {
        this.target = target;
    }
}
