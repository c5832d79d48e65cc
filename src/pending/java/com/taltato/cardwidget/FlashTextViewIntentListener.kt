/*
 * Refreshes a FlashTextView's text on each received broadcast, but only while that view is
 * VISIBLE.
 */
package com.taltato.cardwidget

import android.content.Intent
import android.view.View
import app.common.ConfigBroadcastManager.ActionListener

class FlashTextViewIntentListener(
    private val view: FlashTextView
) : ActionListener {
    override fun onIntentReceived(intent: Intent) {
        if (view.visibility == View.VISIBLE) {
            view.refreshText()
        }
    }
}
