/*
 * Base for device detectors. It holds a list of service UUIDs seeded with one fixed entry, stores
 * a registered listener as a MessageListener, and then calls the onCallbackRegistered hook that
 * subclasses override.
 */
package app.watch

import android.os.ParcelUuid
import app.vendor.VendorDeviceManager.CommandListener
import app.vendor.VendorDeviceManager.DeviceListener
import app.vendor.VendorDeviceManager.MessageListener

abstract class BaseDeviceDetector {
    val uuids: ArrayList<ParcelUuid> = ArrayList<ParcelUuid>()
    var callback: MessageListener? = null
        private set

    init {
        uuids.add(ParcelUuid.fromString("AEAC4A03-DFF5-498F-843A-34487CF133EB"))
    }

    /**
     * Only CommandListener or MessageListener instances are stored, and any other DeviceListener
     * is ignored. runCatching swallows exceptions thrown by the hook.
     */
    open fun registerCallback(callback: DeviceListener) {
        runCatching {
            when (callback) {
                is CommandListener -> {
                    this.callback = callback
                    onCallbackRegistered(callback)
                }

                is MessageListener -> {
                    this.callback = callback
                    onCallbackRegistered(callback)
                }
            }
        }
    }

    open fun onCallbackRegistered(listener: MessageListener?) {}
}
