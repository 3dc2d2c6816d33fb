// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's SynchronizationGuard (not served here).
package U0;

public interface c_2 {
}
