/* Stand-in for Google Play Billing (not served by Maven Central): no products, no purchases; a purchase flow ends unpaid unless a caller decides otherwise. */
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store answers with what was added through addProduct / recordPurchase (nothing by default).
 * A purchase flow ends with the code set by setFlowResult, BILLING_UNAVAILABLE by default; OK
 * records the purchase.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int flowResult = BillingResponseCode.BILLING_UNAVAILABLE;

    public static synchronized void addProduct(ProductDetails product) {
        products.add(product);
    }

    public static synchronized void recordPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static synchronized void setFlowResult(int responseCode) {
        flowResult = responseCode;
    }

    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        flowResult = BillingResponseCode.BILLING_UNAVAILABLE;
    }

    public synchronized List<ProductDetails> queryProductDetails() {
        return new ArrayList<>(products);
    }

    public synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(purchases);
    }

    public void launchBillingFlow(Activity activity, ProductDetails product, PurchasesUpdatedListener listener) {
        int code;
        List<Purchase> result = null;
        synchronized (BillingClient.class) {
            code = flowResult;
            if (code == BillingResponseCode.OK) {
                Purchase purchase = new Purchase(Collections.singletonList(product.getProductId()));
                purchases.add(purchase);
                result = Collections.singletonList(purchase);
            }
        }
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), result);
    }
}
