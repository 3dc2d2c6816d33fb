// Stand-in for Glide's network callback (package-private): a ConnectivityManager.NetworkCallback.
package app.network;

import android.net.ConnectivityManager;

public abstract class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
}
