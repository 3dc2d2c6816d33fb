// Stand-in (R8 name kept as the code uses it) for a single-value holder that O1.e2_2 reads and writes.
package O1;

public final class d2_2 {

    public volatile Object value;
}
