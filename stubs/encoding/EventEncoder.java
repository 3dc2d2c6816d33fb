// Stand-in for the decorate/encode step of a datatransport backend (transport-runtime, not served here).
package encoding;

import events.EventPayload;

public interface EventEncoder {
    EventPayload encode(EventPayload event);
}
