// Stand-in (R8 name kept as the code uses it) for a request manager: its connection (j, whose b is the path), the
// query flag (q) and its session (n).
package P1;

public class k_2 {

    public static final class Connection {
        public String b;
    }

    public Connection j = new Connection();
    public boolean q;
    public j_2 n;
}
