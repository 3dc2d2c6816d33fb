// Stand-in (R8 name kept as the code uses it) for AppCompat's ActionMenuPresenter: its menu (c) and presenter callback (e).
package k;

public class i_2 {
    public j.m_2 c;
    public j.y_2 e;
}
