/*
 * A toolbar that connects itself to the VIP state each time it is attached to a window. On attach
 * it posts an AttachRunnable built with the current VIP flag and registers a VipObserver in
 * VipManager.listeners. It also adds a detach listener that holds that observer. The listener from
 * setVipStateChangedListener is read at attach time, so it must be set before attachment to reach
 * that attach's observer.
 */
package com.lanlera.screenshot

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import callbacks.AttachRunnable
import counters.CountHolder
import runnables.ToolbarRunnable
import vip.ObserverDetachListener
import vip.VipManager
import vip.VipObserver
import vip.VipStateChangedListener
import vip.VipStateUpdater

class MainToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    var vipStateListener: VipStateChangedListener? = null
    val pendingRunnable = ToolbarRunnable(13, this)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val count = CountHolder(6)
        val listener = vipStateListener
        val check = VipStateUpdater(this, 1)
        val vip = VipManager.isVip()
        post(AttachRunnable(8, this, count, check, vip))
        val vipObserver = VipObserver(count, this, check, listener)
        VipManager.listeners.add(vipObserver)
        // Unregisters the observer again once the toolbar is detached
        this.addOnAttachStateChangeListener(ObserverDetachListener(0, vipObserver))
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            // When focus is lost, any queued run of pendingRunnable is removed from this view's
            // message queue.
            removeCallbacks(pendingRunnable)
        }
    }

    fun setVipStateChangedListener(listener: VipStateChangedListener) {
        vipStateListener = listener
    }
}
