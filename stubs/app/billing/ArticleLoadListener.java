// Stand-in for a Play Billing setup listener wrapper (app/billing/DispatchRunnable case 0): the
// client it belongs to and where the setup result goes.
package app.billing;

public abstract class ArticleLoadListener {
    public final BillingClientCore client;

    protected ArticleLoadListener(BillingClientCore client) {
        this.client = client;
    }

    public abstract void onBillingResult(BillingOutcome result);
}
