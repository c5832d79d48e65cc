/*
 * Receives share-history update broadcasts and passes the widget id they carry to callbacks
 * registered on this receiver instance. onReceive drops the intent unless its action matches, the
 * caller or this app holds the bind permission, and a widget id extra is present. It then calls
 * each listener in registration order through notifyWidgetUpdate. Listeners are held per instance,
 * so only callbacks added to the receiving object are notified.
 */
package app.sharehistory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.taltato.hearthstone.common.CardLabLogger

class HistoryBroadcastReceiver: BroadcastReceiver() {
    companion object {
        private const val TAG = "HistoryBroadCastReceiver"
        const val ACTION_SHARE_HISTORY_UPDATE = "com.taltato.action.SHARE_HISTORY_UPDATE"
        const val PERMISSION_BIND_CARD_SERVICE = "com.taltato.permission.BIND_CARD_SERVICE"
        const val EXTRA_WIDGET_ID = "widgetId"
        const val ACTION = ACTION_SHARE_HISTORY_UPDATE
        const val PERMISSION = PERMISSION_BIND_CARD_SERVICE
        private const val INVALID_WIDGET_ID = -1

        fun getAction(): String {
            return ACTION_SHARE_HISTORY_UPDATE
        }

        fun getPermission(): String {
            return PERMISSION_BIND_CARD_SERVICE
        }

        fun getExtraWidgetId(): String {
            return EXTRA_WIDGET_ID
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || ACTION_SHARE_HISTORY_UPDATE != intent.action) return

        // A null context gives a null result, which is not PERMISSION_GRANTED, so the broadcast is
        // dropped.
        val permCheck = context?.checkCallingOrSelfPermission(PERMISSION_BIND_CARD_SERVICE)
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, INVALID_WIDGET_ID)
        CardLabLogger.debugTagged(TAG, "jdoe, onReceive widgetId:$widgetId")
        // A missing extra yields the -1 default, which is treated as no widget and ignored.
        if (widgetId == INVALID_WIDGET_ID) return
        notifyWidgetUpdate(widgetId)
    }

    private fun notifyWidgetUpdate(widgetId: Int) {
        listeners?.forEach {
            it.onWidgetUpdate(widgetId)
        }
    }

    private var listeners: ArrayList<WidgetUpdateCallback>? = arrayListOf()
    fun addCallback(callback: WidgetUpdateCallback) {
        listeners?.add(callback)
    }

    fun removeCallback(callback: WidgetUpdateCallback) {
        listeners?.remove(callback)
    }

    interface WidgetUpdateCallback {
        fun onWidgetUpdate(widgetId: Int)
    }
}
