/*
 * Stand-in for the vendor's OS core client (osclient SDK, not available here), which binds the
 * system's OS core service to read and watch Bluetooth devices' metadata (Fast Pair battery
 * levels of earbuds and case). Here the service is the device itself: metadata are read from
 * Android's BluetoothDevice metadata (Robolectric's shadow holds what a run sets), and
 * setMetadata(device, key, value) stores a new value and tells the listeners registered for that
 * device, as the service does when earbuds report a change.
 */
package osclient

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import compat.BluetoothAdapterCompat.BluetoothMetadataListener
import java.util.concurrent.ConcurrentHashMap

class OsCoreClient private constructor(private val context: Context) {
    interface ConnectionListener {
        fun onError(errorCode: Int)
        fun onServiceConnected(componentName: ComponentName?)
        fun onServiceDisconnected(componentName: ComponentName?)
    }

    private val listeners = ConcurrentHashMap<String, Pair<BluetoothDevice, BluetoothMetadataListener>>()

    fun init(listener: ConnectionListener) {
        listener.onServiceConnected(SERVICE)
    }

    fun registerListener(device: BluetoothDevice, listenerKey: String, listener: BluetoothMetadataListener): Boolean {
        listeners[listenerKey] = device to listener
        return true
    }

    fun unregisterListener(device: BluetoothDevice, listenerKey: String): Boolean =
        listeners.remove(listenerKey) != null

    fun readBytes(device: BluetoothDevice, type: Int): ByteArray? = device.getMetadata(type)

    /** The bonded devices that are connected now (the service answers per profile type). */
    fun getDeviceList(type: Int): List<BluetoothDevice>? {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return adapter?.bondedDevices?.filter { it.isConnected }
    }

    private fun notifyChanged(device: BluetoothDevice, key: Int, value: ByteArray?) {
        listeners.values.filter { it.first.address == device.address }.forEach {
            it.second.onMetadataChanged(device, key, value)
        }
    }

    companion object {
        private val SERVICE = ComponentName("android", "osclient.OsCoreService")

        @Volatile
        private var instance: OsCoreClient? = null

        @JvmStatic
        fun create(context: Context): OsCoreClient =
            instance ?: synchronized(this) {
                instance ?: OsCoreClient(context.applicationContext).also { instance = it }
            }

        /** A device reports a new metadata value (for example a battery level as its decimal text). */
        @JvmStatic
        fun setMetadata(device: BluetoothDevice, key: Int, value: ByteArray) {
            device.setMetadata(key, value)
            instance?.notifyChanged(device, key, value)
        }
    }
}
