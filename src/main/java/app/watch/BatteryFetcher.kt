package app.watch

import android.content.Context
import android.os.Bundle
import app.vendor.VendorDeviceManager.CommandListener
import app.vendor.VendorDeviceManager.MessageListener
import app.xview.bind.XServiceHost
import app.xview.service.BindServiceHandler
import app.xview.service.XViewService

/**
 * Reads devices' batteries as text data ("BATTERY") from one vendor view service (the companion
 * app's or the watch app's) and passes the changes that service pushes to the registered callback,
 * keyed by the device address (the text data's unique id).
 */
class BatteryFetcher(context: Context, handler: BindServiceHandler<XViewService>) : XServiceHost(context, handler) {
    private var callback: MessageListener? = null

    fun setCallback(listener: MessageListener?) {
        callback = listener
    }

    override fun onViewDataChanged(uniqueId: String, viewId: Int, options: Bundle?) {
        super.onViewDataChanged(uniqueId, viewId, options)
        val battery = options?.getString("BATTERY") ?: return
        when (val listener = callback) {
            is CommandListener -> listener.onCommand(battery, options, uniqueId)
            else -> listener?.onMessage(battery, uniqueId)
        }
    }
}
