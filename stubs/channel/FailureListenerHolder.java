// Stand-in for a renamed gRPC holder (app/billing/DispatchRunnable case 7).
package channel;

public final class FailureListenerHolder {
    public final FirestoreFailureListener listener;

    public FailureListenerHolder(FirestoreFailureListener listener) {
        this.listener = listener;
    }
}
