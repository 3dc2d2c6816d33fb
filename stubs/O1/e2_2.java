// Stand-in (R8 name kept as the code uses it) for the accessors of O1.d2_2: read (a) and write (b) its value.
package O1;

public final class e2_2 {

    private e2_2() {
    }

    public static Object a(d2_2 holder) {
        return holder.value;
    }

    public static void b(d2_2 holder, Object value) {
        holder.value = value;
    }
}
