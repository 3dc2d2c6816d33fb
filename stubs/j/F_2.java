// Stand-in (R8 name kept as the code uses it) for AppCompat's SubMenuBuilder: its parent menu (z) and the item it hangs on (A).
package j;

public abstract class F_2 extends m_2 {
    public m_2 z;
    public o_2 A;
}
