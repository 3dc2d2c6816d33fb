// Stand-in for datatransport's EventInternal (transport-runtime, not served here), only passed on.
package events;

public interface EventPayload {
}
