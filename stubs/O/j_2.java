// Stand-in (R8 name kept as the code uses it) for androidx.core's AccessibilityNodeInfoCompat, wrapping the
// platform node.
package O;

import android.view.accessibility.AccessibilityNodeInfo;

public final class j_2 {

    public final AccessibilityNodeInfo a;

    public j_2(AccessibilityNodeInfo info) {
        this.a = info;
    }
}
