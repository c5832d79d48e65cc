/*
 * Asks the user to grant notification access for the media player widget and records the outcome
 * for the widget id. The dialog is built once and shown from onResume. Its positive button marks
 * the grant, opens the settings screen, tracks the grant and finishes. Dismissing the dialog or
 * stopping the activity finishes it, and onDestroy tracks a refusal only when no grant was marked,
 * so each instance reports at most once.
 */
package com.taltato.hearthstone.mediaplayer.business

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import app.media.MediaPlayerEventTracker
import app.media.NotificationAccessUtil
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger

class NotificationAuthActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    // 是否授权完成，防止重复上报
    private var authorized: Boolean = false

    private fun createAuthDialog(): AlertDialog {
        // Falls back to -1 when the intent carries no widget_id.
        val widgetId = intent.getIntExtra("widget_id", -1)
        val builder = AlertDialog.Builder(this)
        return builder.setTitle(R.string.media_player_enable_notification_title)
            .setMessage(R.string.media_player_enable_notification_content)
            .setPositiveButton(R.string.media_player_enable_notification_btn) { dialog, which ->
                authorized = true;
                // authorized is already true here, so onDestroy skips its report even if opening
                // settings throws.
                try {
                    NotificationAccessUtil.openNotificationAccessSettings(this@NotificationAuthActivity)
                    MediaPlayerEventTracker.trackPermission(widgetId, authorized);
                    finish()
                } catch (e: Throwable) {
                    CardLabLogger.errorTagged(TAG, "createDialog error: $e");
                }
            }.create()
    }

    private fun showAuthDialog() {
        // The null check keeps one dialog across repeated onResume calls.
        if (dialog == null) {
            dialog = createAuthDialog()
                .apply {
                    setCanceledOnTouchOutside(false)
                    setOnDismissListener {
                        finish()
                    }
                }
        }
        dialog?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!authorized) {
            val widgetId = intent.getIntExtra("widget_id", -1)
            MediaPlayerEventTracker.trackPermission(widgetId, authorized);
        }
        dialog?.apply {
            if (isShowing) {
                dismiss()
                dialog = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            showAuthDialog()
        } catch (e: Throwable) {
            CardLabLogger.errorTagged(TAG, "showAuthGuideDialog error: $e");
        }
    }

    companion object {
        private const val TAG = "NotificationAuthActivity"
    }

    /**
     * Leaving the screen, for example for the settings page opened above, ends the activity, and
     * onDestroy then decides whether to report a refusal.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }
}
