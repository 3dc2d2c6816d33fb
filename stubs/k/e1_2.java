// Stand-in (R8 name kept as the code uses it) for Toolbar's menu callbacks as ActionMenuView holds them: mode changes go to f, item clicks to
// the toolbar's (a) own item-click listener (H).
package k;

import android.view.MenuItem;

public abstract class e1_2 implements l_2 {
    public final Owner a;

    protected e1_2(Owner owner) {
        this.a = owner;
    }

    public abstract void f(j.m_2 menu);

    public static final class Owner {
        public ItemClick H;
    }

    public interface ItemClick {
        boolean a(MenuItem item);
    }
}
