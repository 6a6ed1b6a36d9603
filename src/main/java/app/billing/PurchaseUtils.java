package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseUtils {
    public static boolean hasPurchase(List<Purchase> purchases, String sku) {
        return findPurchase(purchases, sku) != null;
    }

    /**
     * Returns the first purchase whose getProducts() element 0 equals sku, or null for a null list or no
     * match.
     */
    public static Purchase findPurchase(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (sku.equals(purchase.getProducts().get(0))) return purchase;
            }
        }
        return null;
    }
}
