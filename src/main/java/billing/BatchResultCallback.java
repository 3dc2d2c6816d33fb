package billing;

/**
 * Carries the subscription screen to the results of its Firestore reads (the pricing document
 * and users/{uid}.tier).
 */
public final class BatchResultCallback {

    public final Object activity;

    public BatchResultCallback(Object activity) {
        this.activity = activity;
    }
}
