// Stand-in (R8 name kept as the code uses it) for a library listener interface whose one method MultiCallbackAdapter implements as a no-op.
package h0;

public interface d_2 {
    void i(int value);
}
