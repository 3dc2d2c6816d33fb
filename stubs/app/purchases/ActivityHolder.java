// Stand-in for Play Billing's ProductDetailsResponseListener under the name the merged switch
// uses (app/compat/TaskRunnable case 3 answers it with an error and an empty list).
package app.purchases;

import app.billing.BillingResult;

import com.google.android.gms.internal.play_billing.zzco;

public interface ActivityHolder {
    void onResult(BillingResult result, zzco products);
}
