// Stand-in (R8 name kept as the code uses it) for a tracing section: c() opens one, a is the section marker.
package W1;

public final class b_2 {

    public static final Object a = new Object();

    private b_2() {
    }

    public static void c() {
    }
}
