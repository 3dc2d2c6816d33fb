// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's EventStore (not served here).
package T0;

public interface d_2 {
}
