// Stand-in for com.android.billingclient.api.BillingClient (Play Billing, not served by any reachable registry).
// It answers from PlayStore: with no Play Store here, connecting fails with SERVICE_UNAVAILABLE, no product is
// offered, no purchase is owned and no purchase can complete. Results are posted to the main thread as the real
// client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static final String NO_STORE = "Google Play Store is not available on this device";

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final boolean ok = PlayStore.available;
        connected = ok;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(ok ? new BillingResult(BillingResponseCode.OK, "")
                        : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, NO_STORE));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        final BillingResult result;
        if (!connected) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        } else {
            for (QueryProductDetailsParams.Product p : params.products) {
                ProductDetails d = PlayStore.catalogue.get(p.productId);
                if (d != null && d.getProductType().equals(p.productType)) {
                    found.add(d);
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    /**
     * Opens the purchase sheet. The sheet never completes a purchase here: the user can only
     * leave it, which reports USER_CANCELED to the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        }
        ProductDetails details = params.productDetails;
        if (details == null || PlayStore.catalogue.get(details.getProductId()) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        final BillingResult result;
        if (!connected) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        } else {
            for (Purchase p : PlayStore.owned) {
                if (p.productType.equals(params.productType)) {
                    found.add(p);
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }
}
