package app.support;

import android.content.Context;
import android.os.Process;

/** Permission checks shared by the permission helpers (what ContextCompat offers). */
public abstract class CompatActivityBase {

    /** Whether this process holds the permission; a null permission is a caller error. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
