// Stand-in (R8 name kept as the code uses it) for AppCompat's CascadingMenuPopup: its sub-menu hover handler (f) and the menus it shows (i).
package j;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class g_2 {
    public final Handler f = new Handler(Looper.getMainLooper());
    public final ArrayList i = new ArrayList();
}
