package vip

import app.album.SettingsStore
import app.billing.PurchaseUtils
import com.android.billingclient.api.Purchase
import com.lanlera.screenshot.MainApplication

/** The purchase check: VIP only while the store's purchases hold the app's product. */
object VipManager {
    const val VIP_PRODUCT_ID = "vip"

    @Volatile
    private var vip = false

    fun isVip(): Boolean = vip

    fun onPurchases(list: List<Purchase>) {
        vip = PurchaseUtils.hasPurchase(list, VIP_PRODUCT_ID)
        SettingsStore.getInstance(MainApplication.getAppContext()).setImFlag(vip)
    }
}
