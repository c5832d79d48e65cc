/*
 * Decides whether a Bluetooth device is a watch, and fetches watch battery text through a
 * BatteryFetcher bound to WatchServiceHandler. getBattery stops early unless the handler reports
 * battery support; it then binds if needed, queries "BATTERY" and dispatches a non-empty result.
 * For a CommandListener, the dispatch rebuilds the displayed battery text from an integer
 * percentage. isWatch rules out any device that matches the audio UUIDs, then accepts a
 * wrist-watch class or a device that has HFP but not A2DP.
 */
package app.watch

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import app.vendor.VendorDeviceManager.CommandListener
import app.vendor.VendorDeviceManager.MessageListener
import app.vendor.VendorIconRes
import app.xview.bind.WatchServiceHandler
import java.text.NumberFormat
import java.util.Arrays

class WatchServiceManager(private val context: Context) : BaseDeviceDetector() {

    companion object {
        /**
         * These are the Bluetooth assigned UUIDs for Audio Sink (0x110B) and Handsfree (0x111E).
         * They are used only by isHfpOnlyDevice.
         */
        private val a2dpSinkUuid: ParcelUuid = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")
        private val hfpUuid: ParcelUuid = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB")
    }

    private var batteryFetcher: BatteryFetcher? = BatteryFetcher(context, WatchServiceHandler)
    private var handler: Handler? = Handler(Looper.getMainLooper())

    override fun onCallbackRegistered(listener: MessageListener?) {
        this.batteryFetcher?.setCallback(listener)
    }

    fun getBattery(device: BluetoothDevice) {
        try {
            val macAddress = device.address
            XLog.debugWithTag("CMFWatchServiceManager", "Watch  mBatteryFetcher $macAddress  $batteryFetcher")

            // This check comes before binding, so when battery status is unsupported the fetcher
            // is never bound.
            if (!WatchServiceHandler.isBatteryStatusSupported(context)) {
                XLog.warnWithTag("CMFWatchServiceManager", "not support watch battery")
                return
            }

            batteryFetcher?.let { fetcher ->
                val isListening = fetcher.isListening
                val isServiceAlive = WatchServiceHandler.isServiceAlive()
                XLog.infoWithTag("CMFWatchServiceManager", "Watch   $macAddress  $isServiceAlive $isListening")

                // A dead service or a non-listening fetcher causes a rebind before the query.
                if (!isServiceAlive || !isListening) {
                    fetcher.bind()
                }

                val callbackData = Bundle()
                val result = fetcher.getTextInfo("BATTERY", macAddress, callbackData)

                XLog.infoWithTag("CMFWatchServiceManager", "Watch get battery $result")

                // A null result, a missing key or an empty string skips the dispatch.
                result?.getString("BATTERY")?.let { batteryStr ->
                    if (batteryStr.isNotEmpty()) {
                        XLog.infoWithTag("CMFWatchServiceManager", "Watch get battery callback battery:$batteryStr macAddress:$macAddress $callback")
                        dispatchBatteryCallback(macAddress, result)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable is logged and swallowed here.
            XLog.error("Watch getBattery error ${e.message}")
        }
    }

    private fun dispatchBatteryCallback(macAddress: String, batteryData: Bundle) {
        val batteryStr = batteryData.getString("BATTERY")

        // The local copy lets the smart cast to CommandListener work, and the check and the call
        // both use the same value.
        val listener = callback
        if (listener is CommandListener) {
            // -1 marks an absent key. For example, 85 becomes 0.85, which a US-locale percent
            // format renders as "85%" before the result is put into the string resource.
            val batteryLevel = batteryData.getInt("WATCH_BATTERY", -1)
            if (batteryLevel != -1) {
                val formattedBattery = NumberFormat.getPercentInstance().format(batteryLevel.toDouble() / 100.0)
                // This overwrites "BATTERY" inside the Bundle, but the first onCommand argument is
                // still the original string read earlier.
                batteryData.putString("BATTERY", context.getString(VendorIconRes.iconRes, formattedBattery))
            }
            listener.onCommand(batteryStr, batteryData, macAddress)
        } else {
            // Non-command listeners get the original string; WATCH_BATTERY is ignored for them.
            callback?.onMessage(batteryStr, macAddress)
        }
    }

    fun isWatch(device: BluetoothDevice?): Boolean {
        if (device == null) return false

        val deviceChecker = NothingDeviceChecker
        if (!deviceChecker.isNothingDevice(device)) {
            XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch false ,is not nothing device")
            return false
        }

        // An audio UUID hit excludes the device even if its class says wrist watch.
        if (deviceChecker.hasAnyUuid(device, uuids)) {
            XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch false ,hit audio uuids ${Arrays.toString(device.uuids)}")
            return false
        }

        // Both checks always run, and each writes its own log, before the results are combined;
        // either one is enough.
        val isWatch = isWatchByClass(device)
        val isWatchByHfp = isHfpOnlyDevice(device)

        when {
            (isWatch || isWatchByHfp) -> {
                XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch true," +
                        " isWatchByCOD=$isWatch, isHfpDeviceOnly=$isWatchByHfp")
                return true
            }
            else -> {
                XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch false " + ", default value ")
                return false
            }
        }
    }

    /**
     * Returns true only when Handsfree is present and Audio Sink is absent. A device listing only
     * 0x111E returns true, and one listing both returns false.
     */
    private fun isHfpOnlyDevice(device: BluetoothDevice): Boolean {
        val deviceChecker = NothingDeviceChecker
        val isContainA2DP = deviceChecker.hasAnyUuid(device, ArrayList(listOf(a2dpSinkUuid)))
        val isContainHFP = deviceChecker.hasAnyUuid(device, ArrayList(listOf(hfpUuid)))

        XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isContainA2DP:$isContainA2DP, isContainHFP:$isContainHFP")
        return !isContainA2DP && isContainHFP
    }

    private fun isWatchByClass(device: BluetoothDevice): Boolean {
        val bluetoothClass = device.bluetoothClass

        if (bluetoothClass == null) {
            XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch false ,btClass is null")
            return false
        }

        val majorDeviceClass = bluetoothClass.majorDeviceClass
        val deviceClass = bluetoothClass.deviceClass
        val uuidString = java.util.Arrays.toString(device.uuids)

        XLog.infoWithTag(
            "CMFWatchServiceManager", "${device.address}, name=${device.name}, isWatch BluetoothClass:$bluetoothClass,majorClass:$majorDeviceClass"
            + ",deviceClass:$deviceClass,uuids=$uuidString"
        )

        // Only the WEARABLE major class with the WRIST_WATCH subclass passes; every other class
        // returns false.
        if (majorDeviceClass == BluetoothClass.Device.Major.WEARABLE) {
            val isWatch = deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH
            XLog.infoWithTag("CMFWatchServiceManager", "${device.address} isWatch $isWatch" + " ,majorClass is $majorDeviceClass")
            return isWatch
        }

        return false
    }

    /**
     * Failures from releasing the fetcher are swallowed.
     */
    fun release() {
        try {
            this.batteryFetcher?.release()
        } catch (e: Throwable) {
            // failures while releasing are ignored
        }
    }
}
