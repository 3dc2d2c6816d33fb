/*
 * Both consumes and publishes items, combining the Subscriber and Publisher roles.
 */
package reactivestreams;

public interface Processor extends Subscriber, Publisher {
}
