/*
 * Source of items; subscribe attaches a Subscriber to receive them.
 */
package reactivestreams;

public interface Publisher {
    void subscribe(Subscriber subscriber);
}
