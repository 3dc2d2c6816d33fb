// Stand-in (R8 name kept as the code uses it) for androidx.core's WindowInsetsCompat: its implementation (a) and top system-window inset (d).
package N;

public abstract class E0_2 {
    public final C0_2 a;

    protected E0_2(C0_2 impl) {
        this.a = impl;
    }

    public abstract int d();
}
