/*
 * Wraps a BillingClient in one process-wide object. The purchases LiveData holds the latest
 * purchase list, purchaseUpdateEvent carries a one-time event after a successful purchase flow,
 * and every list is also passed to VipManager. Offers are read on the IO dispatcher through
 * suspend functions, and the purchase flow looks up the chosen product again by id before it
 * launches.
 */
package com.lanlera.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.billing.SingleLiveEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.VipManager

/** One product the store offers. */
data class BillingOffer(val productId: String, val title: String, val price: String, val freeTrial: Boolean)

/** App-wide owner of the store connection: offers, the purchase flow and the current purchases. */
class BillingClientLifecycle private constructor(val app: Application) {
    private val client = BillingClient()
    val purchases = MutableLiveData<List<Purchase>>(emptyList())
    val purchaseUpdateEvent = SingleLiveEvent<List<Purchase>>()

    init {
        // The first getInstance call queries purchases right away, so observers get a stored list
        // as early as possible.
        refreshPurchases()
    }

    fun refreshPurchases() {
        onPurchases(client.queryPurchases())
    }

    private fun onPurchases(list: List<Purchase>) {
        // postValue lets this run off the main thread, and observers receive the last value
        // posted.
        purchases.postValue(list)
        VipManager.onPurchases(list)
    }

    suspend fun queryOffers(): List<BillingOffer> = withContext(Dispatchers.IO) {
        client.queryProductDetails().map { BillingOffer(it.productId, it.title, it.formattedPrice, it.hasFreeTrial()) }
    }

    /**
     * Returns false when the store returns no offers.
     */
    suspend fun hasFreeTrialOffer(): Boolean = queryOffers().any { it.freeTrial }

    fun launchBillingFlow(activity: Activity, offer: BillingOffer, listener: PurchasesUpdatedListener) {
        // When no product matches the offer's productId, the listener gets ITEM_UNAVAILABLE with a
        // null list and no flow starts.
        val product = client.queryProductDetails().firstOrNull { it.productId == offer.productId } ?: run {
            listener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), null
            )
            return
        }
        client.launchBillingFlow(activity, product) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // Because this uses setValue rather than postValue, the flow's result callback
                // must arrive on the main thread.
                purchaseUpdateEvent.setValue(list)
                refreshPurchases()
            }
            listener.onPurchasesUpdated(result, list)
        }
    }

    companion object {
        @Volatile
        private var instance: BillingClientLifecycle? = null

        @JvmStatic
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) { instance ?: BillingClientLifecycle(app).also { instance = it } }
    }
}
