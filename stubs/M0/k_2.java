// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's TransportContext (not served here).
package M0;

public final class k_2 {
    public final String backendName;

    public k_2(String backendName) {
        this.backendName = backendName;
    }
}
