/* Stand-in for Google Play Billing (not served by Maven Central): no products, no purchases; a purchase flow ends unpaid unless a caller decides otherwise. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final List<String> products;

    public Purchase(List<String> products) {
        this.products = new ArrayList<>(products);
    }

    public List<String> getProducts() {
        return products;
    }
}
