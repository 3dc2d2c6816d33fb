// Stand-in for androidx.loader's AsyncTaskLoader.LoadTask (package-private): the result delivery
// step of app/compat/TaskRunnable case 13.
package app.loader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoaderTask {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final Listener listener;
    /** 1 pending, 2 running, 3 finished. */
    public volatile int state = 1;

    public LoaderTask(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void dispatchOnCancelled(LoaderTask task, Object result);

        void dispatchOnLoadComplete(LoaderTask task, Object result);
    }
}
