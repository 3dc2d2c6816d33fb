// Stand-in for Glide's connectivity monitor (SingletonConnectivityReceiver, package-private): the
// context and connectivity manager app/compat/TaskRunnable cases 10 and 11 unregister from.
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkMonitor {
    public final Context context;
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
