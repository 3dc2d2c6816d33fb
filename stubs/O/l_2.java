// Stand-in (R8 name kept as the code uses it) for androidx.core's AccessibilityNodeProviderCompat API-26
// implementation: a platform AccessibilityNodeProvider that answers from the compat provider it wraps.
package O;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.brilara.sleeptuning.UserManager;

public class l_2 extends AccessibilityNodeProvider {

    public final UserManager compat;

    public l_2(UserManager compat) {
        this.compat = compat;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        j_2 info = compat.getFallback(virtualViewId);
        return info == null ? null : info.a;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return compat.handleCommand(virtualViewId, action, arguments);
    }

    @Override
    public AccessibilityNodeInfo findFocus(int focus) {
        j_2 info = compat.getFallbackAlt(focus);
        return info == null ? null : info.a;
    }
}
