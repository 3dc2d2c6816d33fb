// Stand-in for a renamed gRPC "stream ready" notifier (app/billing/DispatchRunnable case 2).
package channel;

public final class ReadyNotifier {
    public final Listener listener;

    public ReadyNotifier(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onReady();
    }
}
