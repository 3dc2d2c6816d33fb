// Stand-in (R8 name kept as the code uses it) for androidx.core's WindowInsetsCompat.Impl: whether the insets were consumed (m).
package N;

public abstract class C0_2 {
    public abstract boolean m();
}
