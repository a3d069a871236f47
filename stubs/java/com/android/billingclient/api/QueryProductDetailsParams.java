/* Stand-in for Play Billing's product details query: the products (id and type) asked for. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Every builder here returns the same object and does no checks, unlike Play Billing, which throws
 * IllegalArgumentException for an empty product list or a product without an id or type.
 */
public class QueryProductDetailsParams {
    final List<Product> products = new ArrayList<>();

    public static QueryProductDetailsParams newBuilder() {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> list) {
        products.clear();
        products.addAll(list);
        return this;
    }

    public QueryProductDetailsParams build() {
        return this;
    }

    public static class Product {
        String id;
        String type;

        public static Product newBuilder() {
            return new Product();
        }

        public Product setProductId(String id) {
            this.id = id;
            return this;
        }

        public Product setProductType(String type) {
            this.type = type;
            return this;
        }

        public Product build() {
            return this;
        }
    }
}
