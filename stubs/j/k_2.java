// Stand-in (R8 name kept as the code uses it) for AppCompat's MenuBuilder.Callback (onMenuItemSelected, onMenuModeChange).
package j;

import android.view.MenuItem;

public interface k_2 {
    boolean h(m_2 menu, MenuItem item);

    void f(m_2 menu);
}
