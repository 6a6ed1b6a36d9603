/*
 * A button that starts hidden. The first time its window gains focus while the user is not VIP, it
 * launches a free-trial check in a coroutine tied to its hosting activity. The hasTriggered flag
 * limits this to one launch per instance. For VIP users the button is kept hidden on every focus
 * gain.
 */
package com.lanlera.billing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatButton
import coroutine.CoroutineLauncher
import vip.VipManager

class BillingFreeTrialButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    var hasTriggered = false

    init {
        visibility = GONE
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            return
        }
        if (VipManager.isVip()) {
            visibility = GONE
            return
        }
        // If the button is already visible or the check has already been launched, nothing starts
        // again.
        if (visibility != GONE || hasTriggered) {
            return
        }
        hasTriggered = true
        // Walk the context wrappers up to the hosting activity
        var current: Context? = context
        var found: Activity? = null
        // The view's context may be a wrapper around the activity, so baseContext is unwrapped
        // until an Activity appears. If there is none, or it is not a ComponentActivity, nothing
        // is launched, but hasTriggered is already true.
        while (current is ContextWrapper) {
            if (current is Activity) {
                found = current
                break
            }
            current = current.baseContext
        }
        val activity = found as? ComponentActivity
            ?: return
        CoroutineLauncher.launch(activity) {
            checkFreeTrial(this@BillingFreeTrialButton, activity)
        }
    }

}
