/* Stand-in for Play Billing's purchase flow request: the product to buy (details or older sku). */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    String productId;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    /** The flow buys the first product listed. */
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) {
        productId = list.get(0).details.getProductId();
        return this;
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        productId = skuDetails.getSku();
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        ProductDetails details;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails details) {
            this.details = details;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
