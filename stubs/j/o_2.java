// Stand-in (R8 name kept as the code uses it) for AppCompat's MenuItemImpl, only passed along by MultiCallbackAdapter.
package j;

public interface o_2 {
}
