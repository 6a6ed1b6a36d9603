/*
 * Shows the purchase screen to users who are not VIP, loads the offers in a coroutine and reports
 * the outcome to the caller. The activity listens for purchase updates. Each update sets
 * purchaseResult and shows a toast, and a successful one schedules finish on the main handler.
 * finish always returns RESULT_OK with purchaseResult under key_result, so the caller reads the
 * outcome from that extra rather than from the result code. The style value comes from saved state
 * or the launch intent, picks the navigation icon and the exit animation, and is saved again in
 * onSaveInstanceState.
 */
package com.lanlera.billing

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanlera.screenshot.MainApplication
import com.lanlera.screenshot.R
import coroutine.CoroutineLauncher
import insets.InsetsUtils
import ui.UiUtils
import util.MainHandler
import vip.VipManager

class BillingActivity : ComponentActivity(), PurchasesUpdatedListener {

    /**
     * 0 gives a back arrow and the default exit. 1 gives a close icon and slides out upward on
     * finish. onCreate clamps the value to 0..1, so an extra of 5 becomes 1 and -2 becomes 0.
     */
    var style = DEFAULT_STYLE
    /**
     * Holds None, Success, Cancel or Failure, and finish hands it back to the caller. It stays
     * None if the screen closes before any purchase update.
     */
    var purchaseResult = "None"

    // Closes the screen shortly after a successful purchase
    private val delayedRunnable by lazy(LazyThreadSafetyMode.NONE) {
        // Only one Runnable instance is created, so removeCallbacks in onDestroy cancels the same
        // object that onPurchasesUpdated posted.
        Runnable {
            finish()
        }
    }

    companion object {
        const val DEFAULT_STYLE = 0;
    }

    override fun finish() {
        val intent = Intent()
        intent.putExtra("key_result", purchaseResult)
        // The result is set before super.finish so that it is delivered with the finishing
        // activity.
        setResult(Activity.RESULT_OK, intent)
        super.finish()
        if (style == 1) {
            // The transition is overridden after super.finish so that it replaces this exit. 0
            // means the screen underneath gets no enter animation.
            overridePendingTransition(0, R.anim.slide_out_up)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val billingBackground = ContextCompat.getColor(this, R.color.billingBackgroundColor)
        // Edge-to-edge is enabled before super.onCreate, with dark status and navigation bar
        // styles in the billing background color.
        enableEdgeToEdge(SystemBarStyle.dark(billingBackground), SystemBarStyle.dark(billingBackground))
        super.onCreate(savedInstanceState)
        // Restored state wins over the launch intent; only styles 0 and 1 exist
        style =
            (savedInstanceState?.getInt("key_style", DEFAULT_STYLE)
                ?: intent.getIntExtra("key_style", DEFAULT_STYLE))
                .coerceAtMost(1).coerceAtLeast(0)
        setContentView(R.layout.activity_billing)
        val root = findViewById<View>(R.id.billing_root)
        // The root and the toolbar get complementary inset flags, so each inset side is padded by
        // exactly one of the two views.
        InsetsUtils.applyPadding(root, true, false, true, true)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        InsetsUtils.applyPadding(toolbar, false, true, false, false)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.navigationIcon = ContextCompat.getDrawable(
            this,
            if (style == 1) R.drawable.ic_close_white_24 else R.drawable.ic_arrow_back_white_24dp
        )?.apply {
            isAutoMirrored = true
        }
        val terms = findViewById<TextView>(R.id.terms)
        terms.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        val gavel = ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.ic_gavel)!!
        val tintColor = getColor(R.color.colorToolbar)
        if (Build.VERSION.SDK_INT >= 26) {
            gavel.setTint(tintColor)
        } else {
            DrawableCompat.setTint(gavel, tintColor)
        }
        // setCompoundDrawables draws a drawable only within its bounds, so the gavel is given its
        // intrinsic size here.
        gavel.setBounds(
            0, 0,
            (gavel.intrinsicWidth * 1.0f).toInt(),
            (gavel.intrinsicHeight * 1.0f).toInt()
        )
        terms.setCompoundDrawables(gavel, null, null, null)
        terms.setOnClickListener {
            startActivity(Intent(this, BillingDetailsActivity::class.java))
        }
        val tipView = findViewById<TextView>(R.id.empty_or_vip)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // VIP users get a toast and the screen closes at once, returning purchaseResult as None.
        if (VipManager.isVip()) {
            UiUtils.showToast(UiUtils.getString(R.string.billing_vip))
            finish()
        } else {
            val progress = findViewById<ContentLoadingProgressBar>(R.id.loading)
            // The offers load in a coroutine launched with this activity. The progress bar, list,
            // tip view and the activity itself are passed to loadOffers.
            CoroutineLauncher.launch(this) {
                loadOffers(progress, recyclerView, tipView, this@BillingActivity)
            }
        }
    }

    override fun onDestroy() {
        // Drops a delayed finish that is still pending, so it cannot run after the activity is
        // destroyed.
        MainHandler.handler.removeCallbacks(delayedRunnable)
        super.onDestroy()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                purchaseResult = "Success"
                UiUtils.showToast(getString(R.string.operation_success))
                // finish runs 500 ms after the success toast is shown.
                MainHandler.handler.postDelayed(delayedRunnable, 500L)
            }
            // A cancel, and any other code, leaves the screen open.
            BillingResponseCode.USER_CANCELED -> {
                purchaseResult = "Cancel"
                UiUtils.showToast(getString(R.string.operation_canceled))
            }
            else -> {
                purchaseResult = "Failure"
                UiUtils.showToast(getString(R.string.operation_failure))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // onCreate reads this value back in preference to the launch intent's extra.
        outState.putInt("key_style", style)
        super.onSaveInstanceState(outState)
    }
}
