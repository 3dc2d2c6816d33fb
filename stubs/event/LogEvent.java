// Stand-in for datatransport's Event (transport-api, not served here): a payload with optional
// product data, handed to an EventSink.
package event;

public final class LogEvent {
    public final Object payload;
    public final Object productData;

    public LogEvent(Object payload, Object productData) {
        this.payload = payload;
        this.productData = productData;
    }
}
