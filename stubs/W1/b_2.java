// Stand-in (R8 name kept as the code uses it) for a tracing helper: tracing is off here, so opening a section (c)
// records nothing; a is its marker object.
package W1;

public final class b_2 {

    public static final Object a = new Object();

    private b_2() {
    }

    public static void c() {
    }
}
