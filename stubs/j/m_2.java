// Stand-in (R8 name kept as the code uses it) for AppCompat's MenuBuilder as MultiCallbackAdapter's menu roles
// use it: the root menu and closing it.
package j;

public abstract class m_2 {
    /** The root menu (getRootMenu). */
    public abstract m_2 k();

    /** close(boolean closeAllMenus). */
    public abstract void c(boolean closeAllMenus);
}
