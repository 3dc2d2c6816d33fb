// Stand-in (R8 name kept as the code uses it) for androidx.core's AccessibilityViewCommand as the merged
// UserManager implements it: perform the command on a view (c).
package D0;

import android.view.View;

public interface c_2 {
    boolean c(View view);
}
