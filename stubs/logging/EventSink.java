// Stand-in for datatransport's Transport (transport-api, not served here): where billing log events go.
package logging;

import event.LogEvent;

public interface EventSink {
    void send(LogEvent event);
}
