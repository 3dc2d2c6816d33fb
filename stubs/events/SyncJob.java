// Stand-in for datatransport's TransportContext (transport-runtime, not served here): the name of
// the backend an event goes to.
package events;

public final class SyncJob {
    public final String backendName;

    public SyncJob(String backendName) {
        this.backendName = backendName;
    }
}
