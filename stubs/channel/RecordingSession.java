// Stand-in for a renamed gRPC holder (app/billing/DispatchRunnable case 6).
package channel;

public final class RecordingSession {
    public final RecordingListener listener;

    public RecordingSession(RecordingListener listener) {
        this.listener = listener;
    }
}
