// Stand-in for Play services' "service connected" step: hands the binder to the connection's host.
package app.connection;

import android.os.IBinder;

import app.billing.ServiceConnectionHandler;

public final class ConnectRunnable implements Runnable {
    public final ServiceConnectionHandler connection;
    public final IBinder binder;

    public ConnectRunnable(ServiceConnectionHandler connection, IBinder binder) {
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public void run() {
        ((ConnectionHost) connection.owner).onConnected(binder);
    }
}
