// Stand-in for androidx.core.app.ActivityRecreator.LifecycleCheckCallbacks (package-private in
// androidx.core): watches the activity being recreated and stops it once it is paused.
package app.compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /** Token of the activity currently being recreated (set by TaskRunnable type 0). */
    public Object value;
    private Activity activity;
    private final int recreatingHashCode;
    private boolean started;
    private boolean destroyed;
    private boolean stopQueued;

    public ActivityLifecycleListener(Activity activity) {
        this.activity = activity;
        this.recreatingHashCode = activity.hashCode();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (activity == a) {
            started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (destroyed && !stopQueued && !started && value != null && a.hashCode() == recreatingHashCode) {
            // The old instance is paused but never restarted: queue its stop on the main thread.
            try {
                Object thread = ActivityRecreator.threadField.get(a);
                if (thread != null) {
                    stopQueued = true;
                    ActivityRecreator.mainHandler.postAtFrontOfQueue(new TaskRunnable(2, value, thread));
                }
            } catch (Throwable ignored) {
            }
            activity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            activity = null;
            destroyed = true;
        }
    }
}
