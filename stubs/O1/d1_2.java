// Stand-in (R8 name kept as the code uses it) for a callback interface whose one member, d(int), the merged
// UserManager implements as a no-op.
package O1;

public interface d1_2 {
    void d(int value);
}
