/*
 * Singleton wrapper around an OS core client built from the application context. init binds the
 * client with one shared callback, and that callback updates the connection flag and calls init
 * again on error or unexpected disconnect. Listener registration, byte reads and device lists
 * forward straight to the client whatever the flag says.
 */
package app.device

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.AppLogger
import compat.BluetoothAdapterCompat.BluetoothMetadataListener
import osclient.OsCoreClient

object NothingOsCore {
    class ServiceConnectionCallback internal constructor() : OsCoreClient.ConnectionListener {
        override fun onError(errorCode: Int) {
            AppLogger.errorTagged("NothingOSCore", "Remote service onError, errorCode is $errorCode")
            // Rebinds at once with the same callback; no delay or attempt count is kept here.
            init()
        }

        override fun onServiceConnected(componentName: ComponentName?) {
            AppLogger.debugTagged("NothingOSCore", "Remote service connected!")
            isConnected = true
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            AppLogger.warnTagged("NothingOSCore", "Remote service disconnected unexpected!")
            isConnected = false
            init()
        }
    }

    /**
     * One callback, made on the first init, is reused for each later rebind.
     */
    private val connectionLazy = lazy { createCallback() }
    private val connection: ServiceConnectionCallback get() = connectionLazy.value
    private val service =
        OsCoreClient.create(HearthStoneApplication.getAppContext())
    /**
     * Written only by the callback; it starts false until the first successful connection.
     */
    private var isConnected = false
    private fun createCallback(): ServiceConnectionCallback {
        return ServiceConnectionCallback()
    }

    fun init() {
        AppLogger.debugTagged("NothingOSCore", "NothingOSCore init.")
        service.init(connection)
    }

    fun isConnected(): Boolean {
        return isConnected
    }

    fun registerListener(device: BluetoothDevice, listenerKey: String, listener: BluetoothMetadataListener): Boolean {
        return service.registerListener(device, listenerKey, listener)
    }

    fun unregisterListener(device: BluetoothDevice, listenerKey: String): Boolean {
        return service.unregisterListener(device, listenerKey)
    }

    fun readBytes(device: BluetoothDevice, type: Int): ByteArray? {
        return service.readBytes(device, type)
    }

    fun getDeviceList(type: Int): List<*>? {
        return service.getDeviceList(type)
    }
}
