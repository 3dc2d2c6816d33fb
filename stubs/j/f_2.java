// Stand-in (R8 name kept as the code uses it) for AppCompat's CascadingMenuPopup.CascadingMenuInfo: the menu shown (b).
package j;

public final class f_2 {
    public final m_2 b;

    public f_2(m_2 menu) {
        this.b = menu;
    }
}
