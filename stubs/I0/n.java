// Stand-in (R8 name kept as the code uses it) for a header list builder: names and values, alternating, in b.
package I0;

import java.util.ArrayList;

public final class n {

    public final ArrayList b = new ArrayList();
}
