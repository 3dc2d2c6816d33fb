// Stand-in for Play services' "service disconnected" step: tells the connection's host.
package app.connection;

import app.billing.ServiceConnectionHandler;

public final class DisconnectRunnable implements Runnable {
    public final ServiceConnectionHandler connection;
    public final int kind;

    public DisconnectRunnable(ServiceConnectionHandler connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((ConnectionHost) connection.owner).onDisconnected();
    }
}
