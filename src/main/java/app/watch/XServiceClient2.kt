/*
 * Client for a bound device service that binds through XServiceClient and registers a callback
 * once the service is bound. Binding then pulls the vendor prefix list into WatchMacPrefixes.
 * Service callbacks are packed into Bundles by DeviceCallback and posted to UpdateHandler on the
 * main looper. UpdateHandler forwards device and battery updates to batteryCallback and refetches
 * the prefix list on message 5. Devices reported by the service are also stored in a shared
 * address-keyed cache. Calls need bind() first, and isReady() reports whether the service is alive
 * and the callback step has run.
 */
package app.watch

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.view.View
import app.vendor.VendorDeviceManager
import android.os.IInterface
import app.xview.service.AbsServiceHost
import com.taltato.xservicecore.XDevice
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The connection itself lives in XServiceClient, while each instance keeps its own callback object
 * and registered flag.
 */
abstract class XServiceClient2(private val context: Context) : AbsServiceHost<XServiceInterface>() {

    /**
     * Created once and reused, so unbind unregisters the same object that was registered.
     */
    private var callback: DeviceCallback? = null
    private var registered: Boolean = false
    /**
     * Receives device changes; battery updates reach it only if it also implements StatusListener.
     */
    protected var batteryCallback: VendorDeviceManager.DeviceListener? = null

    /**
     * The callback is registered before the prefix fetch, so a later prefix-change notice can
     * reach this client.
     */
    override fun onServiceBound() {
        registerCallback()
        registered = true
        Log.d("ServiceM", " onServiceConnected:")

        fetchVendorOuis()
    }

    fun isReady(): Boolean = XServiceClient.isServiceAlive() && registered

    override fun createService(): XServiceInterface? = XServiceClient.service

    override fun checkService(checkTask: (IInterface?) -> Unit): Boolean {
        return XServiceClient.runWithService(checkTask)
    }

    open fun bind() {
        XServiceClient.bind(context, this)
    }

    /**
     * The listener is removed before the callback is unregistered and the service cleared; a
     * RemoteException is only logged, so the flag is still reset.
     */
    open fun unbind() {
        XServiceClient.removeListener(this)
        try {
            getService()?.unregisterCallback(callback)
        } catch (e: RemoteException) {
            XLog.error("unregisterCallback fail?: $e")
        }
        clearService()
        registered = false
    }

    private fun registerCallback() {
        ensureServiceValid()
        val service = getService()
        if (service != null) {
            try {
                XLog.info("callRemoteMethod successfully.")
                try {
                    XLog.info("registerCallback start.")
                    // The handler uses the main looper, so every handleMessage call runs on the
                    // main thread.
                    if (callback == null) {
                        callback = DeviceCallback(UpdateHandler(context.mainLooper))
                    }
                    // The non-null copy is used only in the log line; registration itself passes
                    // the field.
                    val currentCallback = checkNotNull(callback)
                    XLog.info("registerCallback call back is null:$currentCallback.")
                    service.registerCallback(callback)
                    XLog.info("registerCallback successfully.")
                } catch (e: RemoteException) {
                    XLog.error("registerCallback fail?: $e")
                }
            } catch (e: Exception) {
                XLog.error("xview service dead?: $e")
            }
        }
    }

    private fun fetchVendorOuis() {
        ensureServiceValid()
        if (getService() != null) {
            try {
                XLog.info("callRemoteMethod successfully.")
                val remoteOuisList = getService()?.getVendorOuis()
                XLog.infoWithTag("ServiceM", "getNothingOUIs remote list=$remoteOuisList")

                // Any exception here, including one from setExtraMacPrefixes, falls to the catch
                // below and is logged.
                WatchMacPrefixes.apply {
                    setExtraMacPrefixes(remoteOuisList)
                    XLog.infoWithTag("ServiceM", "getNothingOUIs all list=${getMacPrefixes()}")
                }
            } catch (e: Exception) {
                XLog.error("xview service dead?: $e")
            }
        }
    }

    fun requestBattery(targetDevice: BluetoothDevice) {
        requestBatteryFrom("com.taltato.smartcenter", targetDevice)
    }

    /**
     * The request returns nothing; any answer arrives later through onBatteryInfo as message 4.
     */
    fun requestBatteryFrom(callingPackage: String, targetDevice: BluetoothDevice) {
        XLog.debug("getAirpodsBattery called 1 $callingPackage device:$targetDevice")
        ensureServiceValid()
        if (getService() != null) {
            try {
                XLog.info("callRemoteMethod successfully.")
                val service = getService()
                XLog.debug("getAirpodsBattery called 2 $callingPackage device:$targetDevice $service")
                getService()?.requestBatteryFrom(callingPackage, targetDevice)
            } catch (e: Exception) {
                XLog.error("xview service dead?: $e")
            }
        }
    }

    /**
     * A nested class, not inner, so it holds only the handler and no reference to the client.
     */
    class DeviceCallback(private val handler: Handler) : CallbackStub() {
        override fun onDeviceChanged(xDevice: XDevice?, resultCode: Int) {
            Log.d("ServiceM", " onDeviceInfoFetchResult on client")
            XLog.debug("onDeviceInfoFetchResult -> xDevice:$xDevice ,resultCode:$resultCode")
            if (xDevice != null) {
                // Only non-null devices are cached; a later report for the same address replaces
                // the earlier one.
                XServiceClient2.getOuiCache()[xDevice.address] = xDevice
            }
            // A null device is still posted, and the handler then skips the callback.
            Bundle().apply {
                putParcelable("x_device", xDevice)
                putInt("r_code", resultCode)
            }.let {
                handler.obtainMessage(2)
                    .apply { data = it }
                    .sendToTarget()
            }
        }

        override fun onBatteryInfo(isFromStatusListener: Int, xDevice: XDevice?) {
            // Battery reports without a device are dropped here and never posted.
            xDevice?.let {
                Bundle().apply {
                    putParcelable("x_device", xDevice)
                }.let {
                    handler.obtainMessage(4).apply {
                        data = it
                        // The handler reads arg1 equal to 1 as true and any other value as false.
                        arg1 = isFromStatusListener
                    }.sendToTarget()
                }
            }
        }

        override fun onOuisChanged() {
            // Message.getData returns an empty Bundle when none was set, so this message still
            // reaches the when branch.
            handler.obtainMessage(5).sendToTarget()
        }

        override fun onStatusMessage(flag: Int, type: Int, message: String?) {
        }
    }

    /**
     * Declared inner so it can reach batteryCallback, buildBatteryLabel and fetchVendorOuis of the
     * client.
     */
    inner class UpdateHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Any failure while handling is logged as a warning instead of propagating on the main
            // thread.
            runCatching {
                msg.data?.let { data ->
                    val device = data.getParcelable("x_device", XDevice::class.java)
                    when (msg.what) {
                        2 -> {
                            Log.d("ServiceM", " FETCH_DEVICE_DONE is null ${batteryCallback == null}")
                            val resultCode = data.getInt("r_code")
                            XLog.warn("onDeviceInfoFetchResult $device")
                            if (device != null) {
                                (batteryCallback)?.onDeviceChanged(device, resultCode)
                            }
                        }

                        4 -> {
                            if (device != null) {
                                // Threshold -1 shows any level of 0 or more; left 80 with right -1
                                // gives "L 80%".
                                val batteryLabel = buildBatteryLabel(device.leftBattery, device.rightBattery, -1)
                                if (batteryCallback is VendorDeviceManager.StatusListener) {
                                    XLog.info(" FETCH_BATTERY_DONE is $batteryCallback")
                                    (batteryCallback as VendorDeviceManager.StatusListener).onDeviceStatus(
                                        device, batteryLabel, msg.arg1 == 1
                                    )
                                }
                            }
                        }

                        5 -> {
                            XLog.info("NOTIFY_OUIS_CHANGED, call getNothingOUIs() to update local ouis")
                            // The remote fetch runs synchronously on the main thread.
                            fetchVendorOuis()
                        }
                    }
                }
            }.onFailure {
                XLog.warn("UpdateHandler ${it.message}")

            }
        }
    }

    // Formats "L 80% • R 75%", with the percent sign placed for RTL and Hebrew layouts.
    fun buildBatteryLabel(leftBatt: Int, rightBatt: Int, threshold: Int): String? {
        // Locale.getDefault() decides the language, while the layout direction comes from the
        // context configuration.
        val isRtl = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

        val language = Locale.getDefault().language
        val isHebrew = language.startsWith("he", ignoreCase = true) || language.startsWith("iw", ignoreCase = true)

        val label = buildString {

            // For value 80 and side L, the result is "L 80%" in LTR, "80% L" in Hebrew RTL, and
            // "%80 L" in other RTL layouts.
            fun getPartLabel(value: Int, label: String) = String.format(Locale.getDefault(), "%d", value).let {
                if (isRtl) {
                    if (isHebrew) {
                        "$it% $label"
                    } else "%$it $label"
                } else "$label $it%"
            }

            if (leftBatt > threshold) append(getPartLabel(leftBatt, "L"))
            // The bullet separator appears only when both sides pass, so a single side has no
            // stray separator.
            if (leftBatt > threshold && rightBatt > threshold) append(" \u2022 ")
            if (rightBatt > threshold) append(getPartLabel(rightBatt, "R"))
        }
        // Returns null instead of an empty string when neither side exceeds the threshold.
        if (label.isEmpty()) return null

        return label
    }

    companion object {
        // Devices reported by the service, keyed by address.
        private val deviceCache = ConcurrentHashMap<String, XDevice>()

        /**
         * Returns the map itself, so writes through it change the shared cache.
         */
        fun getOuiCache(): ConcurrentHashMap<String, XDevice> = deviceCache
    }
}
