/*
 * Shows a static details page. The layout is edge-to-edge with dark bars in the billing background
 * color, and a toolbar back icon finishes the activity. The billing_details_content string is
 * rendered as HTML into a text view. The root view and the toolbar take complementary inset sides,
 * so each side is padded only once.
 */
package com.lanlera.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.lanlera.screenshot.MainApplication
import com.lanlera.screenshot.R
import insets.InsetsUtils

class BillingDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val billingBackground = ContextCompat.getColor(this, R.color.billingBackgroundColor)
        enableEdgeToEdge(SystemBarStyle.dark(billingBackground), SystemBarStyle.dark(billingBackground))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_details)
        val root = findViewById<View>(R.id.billing_details_root)
        InsetsUtils.applyPadding(root, true, false, true, true)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        InsetsUtils.applyPadding(toolbar, false, true, false, false)
        toolbar.setNavigationOnClickListener { finish() }
        // The icon is loaded through the application context and marked auto-mirrored, so the
        // arrow flips in right-to-left layouts.
        toolbar.navigationIcon =  ContextCompat.getDrawable(
            MainApplication.getAppContext(),
            R.drawable.ic_arrow_back_white_24dp
        )!!.apply {
            isAutoMirrored = true
        }
        val str = getString(R.string.billing_details_content)
        // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines, in the way the
        // older Html.fromHtml did.
        findViewById<TextView>(R.id.details_content).text =
            HtmlCompat.fromHtml(
                str,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
    }

}
