/* Stand-in for Google Play Billing (not served by Maven Central): no products, no purchases; a purchase flow ends unpaid unless a caller decides otherwise. */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String title;
    private final String formattedPrice;
    private final boolean freeTrial;

    public ProductDetails(String productId, String title, String formattedPrice, boolean freeTrial) {
        this.productId = productId;
        this.title = title;
        this.formattedPrice = formattedPrice;
        this.freeTrial = freeTrial;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public boolean hasFreeTrial() {
        return freeTrial;
    }
}
