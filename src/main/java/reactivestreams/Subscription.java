/*
 * Handle a Subscriber keeps to request count more items or cancel.
 */
package reactivestreams;

public interface Subscription {
    void cancel();

    void request(long count);
}
