// Stand-in (R8 name kept as the code uses it) for an AppCompat listener interface MultiCallbackAdapter declares without using its members.
package k;

public interface F0_2 {
}
