// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's SynchronizationException (a RuntimeException; not served here).
package U0;

public class a_2 extends RuntimeException {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
