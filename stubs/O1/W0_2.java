// Stand-in (R8 name kept as the code uses it) for the owner of a keyed on/off state: its sink X receives the key D
// and the new state.
package O1;

public class W0_2 {

    public interface StateSink {
        void e(Object key, boolean state);
    }

    public StateSink X;
    public Object D;
}
