// Stand-in (R8 name kept as the code uses it) for androidx.core's ContentInfoCompat, built around its Compat.
package N;

public final class g_2 {

    public final f_2 a;

    public g_2(f_2 compat) {
        this.a = compat;
    }
}
