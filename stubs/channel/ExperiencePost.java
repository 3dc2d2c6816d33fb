// Stand-in for a renamed gRPC shutdown task (app/billing/DispatchRunnable case 7): shuts the
// channel's live transport down with the given status.
package channel;

import rpc.FileNameBuilder;

public final class ExperiencePost implements Runnable {
    public final FirestoreFailureListener listener;
    public final FileNameBuilder status;
    public final int kind;

    public ExperiencePost(FirestoreFailureListener listener, FileNameBuilder status, int kind) {
        this.listener = listener;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void run() {
        TransportListener transport = listener.transportListener;
        if (transport != null) {
            transport.shutdown(status);
        }
    }
}
