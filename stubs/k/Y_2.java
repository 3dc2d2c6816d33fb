// Stand-in (R8 name kept as the code uses it) for AppCompat's MenuItemHoverListener (onItemHoverExit, onItemHoverEnter).
package k;

public interface Y_2 {
    void g(j.m_2 menu, j.o_2 item);

    void k(j.m_2 menu, j.o_2 item);
}
