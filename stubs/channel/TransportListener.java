// Stand-in for gRPC's ManagedClientTransport as app/billing/DispatchRunnable calls it.
package channel;

import rpc.FileNameBuilder;

public interface TransportListener {
    void shutdown(FileNameBuilder status);
}
