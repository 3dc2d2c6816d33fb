// Stand-in (R8 name kept as the code uses it) for a request session: the lock (w) under which requests are sent
// and the requests it was given, with their URLs.
package P1;

import java.util.ArrayList;
import java.util.List;

public class j_2 {

    public final Object w = new Object();
    public final List<Object[]> sent = new ArrayList<>();

    public static void j(j_2 session, M1.f0_2 request, String url) {
        session.sent.add(new Object[]{request, url});
    }
}
