/*
 * Handles clicks on the subscription screen, with the action code picking the button. 0 closes the
 * screen, 1 and 2 pick the member or VIP tab, 3 and 4 pick monthly or yearly, and any other value
 * starts or manages a purchase. The tab and period flags set by the selection buttons combine into
 * one of four product ids when the purchase button is pressed.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.purchase.EdfRecorder;

import java.util.HashMap;

public final class SubscriptionClickListener implements View.OnClickListener {
    public final int action;
    public final SubscriptionActivity activity;

    public SubscriptionClickListener(SubscriptionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionActivity subscriptionActivity;
        Intent intent;
        switch (this.action) {
            default: {
                BillingFlow membership = this.activity.billingManager;
                // The level counts only while the purchase state is active. An inactive purchase
                // is treated as level 0.
                int membershipLevel = !((PurchaseState) membership.purchaseState).isActive() ? 0 : membership.membershipLevel;
                // At level 3, the button opens the store's subscription-management page for the
                // yearly VIP product instead of buying again. If no app can handle the intent, a
                // toast reports it.
                if (membershipLevel == 3) {
                    try {
                        subscriptionActivity = this.activity;
                        intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions?sku=aika_vip_yearly&package=" + this.activity.getPackageName()));
                        subscriptionActivity.startActivity(intent);
                        return;
                    }
                    catch (Exception exception) {
                        Toast.makeText(this.activity, R.string.subscription_manage_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                String sku = "aika_member_monthly";
                // Picks the product id from the two flags. For example, isVip with isYearly unset
                // selects the monthly VIP product.
                if (this.activity.isVip) {
                    String vipSku = this.activity.isYearly ? "aika_vip_yearly" : "aika_vip_monthly";
                    sku = vipSku;
                } else {
                    String memberSku = this.activity.isYearly ? "aika_member_yearly" : "aika_member_monthly";
                    sku = memberSku;
                }
                // The card is disabled and the footer shows the opening text while the billing
                // flow runs. SubscriptionUiTask contains the code that makes the card clickable
                // again.
                this.activity.manageCard.setClickable(false);
                this.activity.footerText.setText(R.string.subscription_opening);
                BillingFlow billingFlow = this.activity.billingManager;
                SubscriptionActivity subscriptionActivity2 = this.activity;
                MultiCallbackAdapter uiCallback = new MultiCallbackAdapter(subscriptionActivity2, 2);
                // The callback is set before any billing call, so later results can reach this
                // activity.
                billingFlow.uiCallback = uiCallback;
                boolean ready = ((com.android.billingclient.api.BillingClient) billingFlow.billingClient).isReady();
                // If the billing client is not ready, it starts a connection and hands the flow,
                // activity and product id to the connection listener.
                if (!ready) {
                    com.android.billingclient.api.BillingClient billingClient = (com.android.billingclient.api.BillingClient) billingFlow.billingClient;
                    EdfRecorder edfRecorder = new EdfRecorder(billingFlow, subscriptionActivity2, sku);
                    billingClient.startConnection(edfRecorder);
                } else {
                    // Cached product details launch the purchase at once. Otherwise the products
                    // are queried with the chosen id.
                    com.android.billingclient.api.ProductDetails product = (com.android.billingclient.api.ProductDetails) ((HashMap) billingFlow.productMap).get(sku);
                    if (product != null) {
                        billingFlow.launchPurchase(subscriptionActivity2, product);
                    } else {
                        com.google.firebase.firestore.d_2 productQuery = new com.google.firebase.firestore.d_2(billingFlow, sku, subscriptionActivity2, 2);
                        billingFlow.queryProducts(productQuery);
                    }
                }
                return;
            }
            case 4: {
                this.activity.isYearly = true;
                this.activity.refreshSelection();
                return;
            }
            case 3: {
                this.activity.isYearly = false;
                this.activity.refreshSelection();
                return;
            }
            case 2: {
                this.activity.isVip = true;
                this.activity.highlightSelectedTab();
                this.activity.refreshSelection();
                return;
            }
            case 1: {
                this.activity.isVip = false;
                this.activity.highlightSelectedTab();
                this.activity.refreshSelection();
                return;
            }
            // Case 0 falls through to finish.
            case 0: 
        }
        this.activity.finish();
    }
}
