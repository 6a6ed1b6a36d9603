/* Stand-in for Google Play Billing (not served by Maven Central): no products, no purchases; a purchase flow ends unpaid unless a caller decides otherwise. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
