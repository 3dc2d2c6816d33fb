// Stand-in for a renamed OkHttp/gRPC transport writer (app/billing/DispatchRunnable case 12): the
// buffered bytes, the sink and socket they go to, and the transport that hears of failures.
package transport;

import java.net.Socket;

import okio.Buffer;
import okio.Sink;

public final class TransportWriter {
    public final Buffer buffer = new Buffer();
    public Sink sink;
    public Socket socket;
    public final TransportConnection transport;

    public TransportWriter(TransportConnection transport) {
        this.transport = transport;
    }
}
