package com.brilara.sleeptuning;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps BillingFlow's membership in step with Play: which subscriptions the account owns, and the
 * tier the app grants from them and from users/{uid}.tier. A tier won through Play is written
 * back to users/{uid}.tier.
 */
public final class MembershipManager {

    public final BillingFlow flow;

    public MembershipManager(BillingFlow flow) {
        this.flow = flow;
    }

    /** Recomputes the granted tier from the stored tier and the owned subscription. */
    public void refreshState() {
        BillingFlow flow = this.flow;
        int purchased = flow.purchaseState.isActive() ? flow.membershipLevel : 0;
        int granted = Math.max(flow.level, purchased);
        flow.tier = granted;
        flow.membership.setLevel(granted);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (purchased > flow.level && user != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("tier", purchased == 3 ? "vip" : "member");
            FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                    .set(data, SetOptions.merge())
                    .addOnFailureListener(new LoggingFailureListener(3));
        }
    }

    /** Reads the owned subscriptions from Play; then runs done, when given. */
    public void queryPurchases(final Runnable done) {
        flow.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            flow.purchaseState.update(purchases);
                            flow.membershipLevel = flow.purchaseState.level();
                            refreshState();
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
    }
}
