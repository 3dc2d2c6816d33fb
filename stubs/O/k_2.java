// Stand-in (R8 name kept as the code uses it) for androidx.core's AccessibilityNodeProviderCompat implementation
// below API 26; the platform provider's answers are the same as O.l_2's.
package O;

import com.brilara.sleeptuning.UserManager;

public class k_2 extends l_2 {

    public k_2(UserManager compat) {
        super(compat);
    }
}
