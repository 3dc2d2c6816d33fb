// Stand-in (R8 name kept as the code uses it) for AppCompat's MenuPresenter.Callback (onCloseMenu, onOpenSubMenu).
package j;

public interface y_2 {
    void a(m_2 menu, boolean allMenusAreClosing);

    boolean d(m_2 subMenu);
}
