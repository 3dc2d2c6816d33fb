// Stand-in (R8 name kept as the code uses it) for an androidx.core callback interface whose one member, g(), the
// merged UserManager implements as a no-op.
package O;

public interface v_2 {
    void g();
}
