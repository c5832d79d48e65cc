/*
 * Hosts a ShareHistoryDialog for a widget. onCreate reads the widget id from the launching intent
 * and then shows the dialog. The dialog is shown only on a fresh start, because after recreation
 * the FragmentManager restores the dialog it already holds. The widget id reaches the dialog
 * through its arguments bundle.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui.history

import sharehistory.ShareHistoryDialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.utils.DisplayUtils

class ShareHistoryActivity : AppCompatActivity() {
    private var widgetId: Int = 0
    private var shareDialog: ShareHistoryDialog? = null

    private fun readIntentExtras() {
        // A missing extra gives widget id 0, and that value is passed on to the dialog.
        widgetId = intent.getIntExtra("key_widget_id", 0)
        // The share image id is only logged here and is not passed to the dialog.
        val shareImageId = intent.getStringExtra("key_share_image_id") ?: ""
        AppLogger.d(TAG, " widgetId:$widgetId, shareImageId:$shareImageId")
    }

    private fun showShareDialog() {
        if (shareDialog == null) {
            val dialog = ShareHistoryDialog()
            val bundle = Bundle()
            bundle.putInt("key_widget_id", widgetId)
            dialog.arguments = bundle
            shareDialog = dialog
        }
        // The observer runs at ON_START, when the fragment's dialog exists. From then on, back can
        // cancel the dialog but a touch outside it cannot.
        shareDialog?.let { fragment ->
            fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    fragment.dialog?.apply {
                        setCancelable(true)
                        setCanceledOnTouchOutside(false)
                    }
                }
            })
        }
        shareDialog?.show(supportFragmentManager, "ShareHistory")
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unchanged. Otherwise it is swapped for a
        // default-display context before the activity attaches.
        super.attachBaseContext(newBase?.let { DisplayUtils.obtainDefaultDisplayContext(newBase) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction)
        readIntentExtras()
        if (savedInstanceState == null) {
            showShareDialog()
        }
    }

    companion object {
        private const val TAG = "ShareHistoryActivity"
    }
}
