// Stand-in for datatransport's TransportBackend (transport-runtime, not served here).
package backends;

public interface TransportBackend {
}
