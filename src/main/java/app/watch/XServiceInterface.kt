package app.watch

import android.bluetooth.BluetoothDevice
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import com.taltato.xservicecore.XDevice

/**
 * The system XService's interface (com.taltato.xservicecore.XService): callbacks for device and
 * battery reports, the vendor's address prefixes (OUIs), and battery requests for a device.
 * Written from its callers; binder calls are served in-process only (no transaction proxy).
 */
interface XServiceInterface : IInterface {
    fun registerCallback(callback: CallbackStub?)
    fun unregisterCallback(callback: CallbackStub?)
    fun getVendorOuis(): List<String>?
    fun requestBatteryFrom(callingPackage: String, device: BluetoothDevice)

    abstract class Stub : Binder(), XServiceInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.taltato.xservicecore.IXService"

            fun asInterface(binder: IBinder?): XServiceInterface? =
                binder?.queryLocalInterface(DESCRIPTOR) as? XServiceInterface
        }
    }
}

/** The XService's callback: a device's details, its battery, changed OUIs, status messages. */
abstract class CallbackStub : Binder(), IInterface {
    abstract fun onDeviceChanged(xDevice: XDevice?, resultCode: Int)
    abstract fun onBatteryInfo(isFromStatusListener: Int, xDevice: XDevice?)
    abstract fun onOuisChanged()
    abstract fun onStatusMessage(flag: Int, type: Int, message: String?)

    override fun asBinder(): IBinder = this
}
