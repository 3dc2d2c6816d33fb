// Stand-in for a Play services ServiceConnection owner (ServiceConnectionImpl's host): logs the
// connection events and handles them on its main handler.
package app.connection;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class ConnectionHost {
    public final Logger logger;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected ConnectionHost(String tag) {
        this.logger = new Logger(tag);
    }

    public Handler mainHandler() {
        return handler;
    }

    public abstract void onConnected(IBinder binder);

    public abstract void onDisconnected();

    public static final class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String format, Object... args) {
            Log.d(tag, String.format(format, args));
        }
    }
}
