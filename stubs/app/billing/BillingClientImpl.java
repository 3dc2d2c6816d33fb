// Stand-in for Play Billing's BillingClientImpl as app/compat/TaskRunnable's timeout steps use it:
// the broadcast listener holder and the failure logger.
package app.billing;

import java.util.List;

public abstract class BillingClientImpl {
    public final StateHolder stateHolder = new StateHolder();

    /** Logs a failed call: reason, api and the result it ended with. */
    public abstract void logFailure(int reason, int api, BillingResult result);

    public static final class StateHolder {
        public Listener listener;
    }

    public interface Listener {
        void onBillingResult(BillingResult result, List<?> purchases);
    }
}
