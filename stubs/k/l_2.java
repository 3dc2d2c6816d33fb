// Stand-in (R8 name kept as the code uses it) for ActionMenuView.OnMenuItemClickListener.
package k;

public interface l_2 {
}
