/*
 * Creates two partial wake locks for a JobIntentService, labelled with the component's class name
 * plus ":launch" or ":run", and releases the run lock once while held is set.
 */
package app.compat;

import android.content.ComponentName;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

public final class WakeLockHolder {
    public boolean held;
    public final PowerManager.WakeLock launchLock;
    public final PowerManager.WakeLock runLock;

    public WakeLockHolder(JobIntentService jobIntentService, ComponentName componentName) {
        jobIntentService.getApplicationContext();
        PowerManager powerManager = (PowerManager) jobIntentService.getSystemService("power");
        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK. Turning off reference counting means one
        // release() undoes any number of acquires.
        PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, componentName.getClassName() + ":launch");
        this.launchLock = newWakeLock;
        newWakeLock.setReferenceCounted(false);
        PowerManager.WakeLock newWakeLock2 = powerManager.newWakeLock(1, componentName.getClassName() + ":run");
        this.runLock = newWakeLock2;
        newWakeLock2.setReferenceCounted(false);
    }

    public final void releaseRunLock() {
        synchronized (this) {
            // Testing and clearing held under the same monitor makes repeated calls release the
            // run lock at most once until held is set again.
            if (this.held) {
                this.held = false;
                this.runLock.release();
            }
        }
    }
}
