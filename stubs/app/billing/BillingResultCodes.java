// Stand-in for Play Billing's shared BillingResult constants (zzbc): the service-timeout result.
package app.billing;

public final class BillingResultCodes {
    /** BillingResponseCode.SERVICE_TIMEOUT (-3). */
    public static final BillingResult errorResult = new BillingResult(-3, "Timeout communicating with service.");
    public static final BillingOutcome TIMEOUT_RESULT = new BillingOutcome(-3, "Timeout communicating with service.");

    private BillingResultCodes() {
    }
}
