// Stand-in for datatransport's DefaultScheduler (transport-runtime, not served here): the backend
// registry, the executor that runs the persist step and the store it persists into.
package app.background;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import backends.TransportBackend;
import events.EventPayload;
import events.SyncJob;

public abstract class TransportRunner {
    public static final Logger logger = Logger.getLogger(TransportRunner.class.getName());
    public final Map<String, TransportBackend> registry = new HashMap<>();
    public final Object dispatcher;

    protected TransportRunner(Object dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Stores the encoded event for the backend and schedules its upload. */
    public abstract void persist(SyncJob job, EventPayload event);
}
