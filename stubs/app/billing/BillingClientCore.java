// Stand-in for Play Billing's client core as app/billing/DispatchRunnable case 0 uses it.
package app.billing;

public interface BillingClientCore {
    void setState(int state);

    void logBillingEvent(int reason, int api, BillingOutcome result);
}
