package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.firestore.EventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.handlers.SwitchRunnable;

/**
 * The app's Play Billing side: one client, the subscription products it found, and the
 * membership the app grants. level is the tier stored in users/{uid}.tier (1 registered, 2
 * member, 3 vip; 0 until read), membershipLevel the tier of the Play subscription the account
 * owns, and tier the one the app grants: the higher of the two. The subscription screen hands
 * its MultiCallbackAdapter in as uiCallback before it starts a purchase.
 */
public final class BillingFlow implements PurchasesUpdatedListener {

    public static final String[] SKUS = {"aika_member_monthly", "aika_member_yearly", "aika_vip_monthly", "aika_vip_yearly"};

    public static BillingFlow instance;

    public final BillingClient billingClient;
    public final HashMap<String, ProductDetails> productMap = new HashMap<>();
    public final MembershipState membership = new MembershipState();
    public final PurchaseState purchaseState = new PurchaseState();
    public final MembershipManager manager;
    public MultiCallbackAdapter uiCallback;
    public int level;
    public int membershipLevel;
    public int tier;

    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingFlow(Context context) {
        this.billingClient = BillingClient.newBuilder(context.getApplicationContext()).setListener(this).enablePendingPurchases().build();
        this.manager = new MembershipManager(this);
        // UserManager's billing-state role refreshes the membership once the client is connected.
        this.billingClient.startConnection(new UserManager(this.manager, 23));
    }

    public static synchronized BillingFlow getInstance(Context context) {
        if (instance == null) {
            instance = new BillingFlow(context);
        }
        return instance;
    }

    /** Tier of a subscription product id: 3 for VIP, 2 for member. */
    public static int levelOf(String productId) {
        return productId.startsWith("aika_vip") ? 3 : productId.startsWith("aika_member") ? 2 : 0;
    }

    /** Looks the subscription products up and hands the found ones, by id, to the listener. */
    public void queryProducts(final EventListener listener) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : SKUS) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            reportError("Product query failed: " + result.getDebugMessage());
                            return;
                        }
                        for (ProductDetails d : details) {
                            productMap.put(d.getProductId(), d);
                        }
                        listener.onEvent(productMap, null);
                    }
                });
    }

    /** Opens Play's purchase sheet; its outcome arrives in onPurchasesUpdated. */
    public void launchPurchase(Activity activity, ProductDetails product) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())).build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportError("Launch failed (" + result.getResponseCode() + "): " + result.getDebugMessage());
        }
    }

    /** A purchase attempt failed: the subscription screen re-enables its card and says so. */
    public void reportError(String message) {
        MultiCallbackAdapter callback = this.uiCallback;
        if (callback != null) {
            main.post(new SwitchRunnable(25, callback, message));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseState.update(purchases);
            membershipLevel = purchaseState.level();
            manager.refreshState();
            if (uiCallback != null) {
                main.post(new SubscriptionUiTask(uiCallback, 1));
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (uiCallback != null) {
                main.post(new SubscriptionUiTask(uiCallback, 0));
            }
        } else {
            reportError("Purchase failed (" + code + "): " + result.getDebugMessage());
        }
    }
}
