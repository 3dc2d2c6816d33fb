// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing, not served): what to buy.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }

    final ProductDetails productDetails;

    private BillingFlowParams(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private ProductDetails productDetails;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetails = list.isEmpty() ? null : list.get(0).productDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productDetails);
        }
    }
}
