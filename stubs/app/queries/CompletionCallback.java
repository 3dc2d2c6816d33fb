// Stand-in for Play Billing's query response listener (app/compat/TaskRunnable case 5).
package app.queries;

import java.util.List;

import app.billing.BillingResult;

public interface CompletionCallback {
    void onResponse(BillingResult result, List<?> items);
}
