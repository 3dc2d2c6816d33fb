// Stand-in (R8 name kept as the code uses it) for a request handed to P1.j_2 together with its URL.
package M1;

public class f0_2 {
}
