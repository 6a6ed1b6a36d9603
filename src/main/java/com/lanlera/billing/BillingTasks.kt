/*
 * Two suspend helpers that fill billing screens from the store. loadOffers shows progress while
 * offers load, then shows either a tip text or a clickable list of offers. checkFreeTrial reveals
 * a button that opens the billing screen. Both reach the shared billing object through the
 * application, which therefore must be a MainApplication.
 */
package com.lanlera.billing

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlera.screenshot.MainApplication
import com.lanlera.screenshot.R
import vip.VipManager

/** Loads the store's offers into the list; a row click starts the purchase flow. */
suspend fun loadOffers(
    progress: ContentLoadingProgressBar,
    recyclerView: RecyclerView,
    tipView: TextView,
    activity: BillingActivity
) {
    progress.show()
    val billing = (activity.application as MainApplication).billingClientLifecycle
    // Suspends while offers load on the IO dispatcher. The view calls around it run on the
    // caller's dispatcher, which has to be the main thread.
    val offers = billing.queryOffers()
    progress.hide()
    if (offers.isEmpty()) {
        recyclerView.visibility = View.GONE
        tipView.visibility = View.VISIBLE
        // With no offers, VIP users see the billing_vip text and everyone else sees billing_empty.
        tipView.setText(if (VipManager.isVip()) R.string.billing_vip else R.string.billing_empty)
        return
    }
    tipView.visibility = View.GONE
    recyclerView.visibility = View.VISIBLE
    recyclerView.layoutManager = LinearLayoutManager(activity)
    // The adapter captures the offer list loaded once and does not refresh it.
    recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Uses the platform's two-line item layout: text1 takes the title and text2 the price.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        ) {}

        override fun getItemCount() = offers.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val offer = offers[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = offer.title
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = offer.price
            // The activity serves as both the flow's host and its PurchasesUpdatedListener, so it
            // receives the flow's result.
            holder.itemView.setOnClickListener { billing.launchBillingFlow(activity, offer, activity) }
        }
    }
}

/** Shows the free-trial button only when the store has a free-trial offer and the user is not VIP. */
suspend fun checkFreeTrial(button: BillingFreeTrialButton, activity: ComponentActivity) {
    val billing = (activity.application as MainApplication).billingClientLifecycle
    // isVip is checked first, so VIP users never trigger the offer query.
    if (!VipManager.isVip() && billing.hasFreeTrialOffer()) {
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            activity.startActivity(Intent(activity, BillingActivity::class.java).putExtra("key_style", 1))
        }
    }
}
