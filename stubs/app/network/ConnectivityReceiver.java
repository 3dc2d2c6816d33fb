// Stand-in for Glide's connectivity broadcast receiver (package-private).
package app.network;

import android.content.BroadcastReceiver;

public abstract class ConnectivityReceiver extends BroadcastReceiver {
}
