// Stand-in (R8 name kept as the code uses it) for a URL-safe Base64 encoding: c.c(bytes) encodes without padding.
package B1;

public final class e_2 {

    public static final e_2 c = new e_2();

    public String c(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
                | android.util.Base64.NO_PADDING);
    }
}
