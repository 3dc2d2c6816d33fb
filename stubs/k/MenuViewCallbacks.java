// Stand-in for ActionMenuView's private callback fields (mMenuBuilderCallback v, mOnMenuItemClickListener
// A), which no public getter exposes; MultiCallbackAdapter reads them through this holder.
package k;

public class MenuViewCallbacks {
    public e1_2 v;
    public l_2 A;
}
