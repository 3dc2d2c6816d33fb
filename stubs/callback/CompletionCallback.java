// Stand-in for Play Billing's query response listener (app/billing/DispatchConsumer case 0).
package callback;

import java.util.List;

import app.billing.BillingOutcome;

public interface CompletionCallback {
    void onResult(BillingOutcome result, List<?> items);
}
