package app.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.brilara.sleeptuning.BillingFlow;

/**
 * Connects the billing client for a purchase that was asked for while it was not ready: once the
 * connection stands, the products are looked up and the purchase of sku starts (as
 * SubscriptionClickListener does when the client is ready); otherwise the purchase fails.
 */
public final class EdfRecorder implements BillingClientStateListener {

    public final BillingFlow flow;
    public final Activity activity;
    public final String sku;

    public EdfRecorder(BillingFlow flow, Activity activity, String sku) {
        this.flow = flow;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            flow.queryProducts(new com.google.firebase.firestore.d_2(flow, sku, activity, 2));
        } else {
            flow.reportError("Billing unavailable (" + result.getResponseCode() + "): " + result.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        flow.reportError("Billing service disconnected");
    }
}
