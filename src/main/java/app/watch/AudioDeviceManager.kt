/*
 * Decides whether a Bluetooth device counts as an audio device, and fetches its battery text
 * through a BatteryFetcher bound to SmartCenterServiceHandler. getBattery rebinds the fetcher when
 * needed, asks it for "BATTERY" text info and forwards a non-empty result to the callback.
 * onCallbackRegistered also hands the registered listener to the fetcher, so both report to the
 * same listener. release frees the fetcher and ignores any failure.
 */
package app.watch

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.vendor.VendorDeviceManager.CommandListener
import app.vendor.VendorDeviceManager.MessageListener
import app.xview.bind.SmartCenterServiceHandler

class AudioDeviceManager(private val context: Context) : BaseDeviceDetector() {

    companion object;

    private var batteryFetcher: BatteryFetcher? = BatteryFetcher(context, SmartCenterServiceHandler)

    private var handler: Handler? = Handler(Looper.getMainLooper())

    /**
     * A null listener is passed through unchanged, and nothing happens if the fetcher is null.
     */
    override fun onCallbackRegistered(listener: MessageListener?) {
        this.batteryFetcher?.setCallback(listener)
    }

    fun getBattery(device: BluetoothDevice) {
        try {
            val macAddress = device.address
            XLog.debugWithTag("NothingXServiceManager", "Nothing  mBatteryFetcher $macAddress  $batteryFetcher")

            batteryFetcher?.let { fetcher ->
                val isListening = fetcher.isListening
                val isServiceAlive = SmartCenterServiceHandler.isServiceAlive()
                XLog.infoWithTag("NothingXServiceManager", "Nothing   $macAddress  $isServiceAlive $isListening")

                // Either a dead service or a non-listening fetcher triggers bind() before the
                // query, so the query is never made on a known-stale connection.
                if (!isServiceAlive || !isListening) {
                    fetcher.bind()
                }

                // This Bundle is only an argument to the query; the Bundle that getTextInfo
                // returns is what gets dispatched.
                val callbackData = Bundle()
                val result = fetcher.getTextInfo("BATTERY", macAddress, callbackData)

                XLog.infoWithTag("NothingXServiceManager", "Nothing get battery $result")

                // A null result, a missing key or an empty string all skip the dispatch without
                // any log line.
                result?.getString("BATTERY")?.let { batteryStr ->
                    if (batteryStr.isNotEmpty()) {
                        XLog.infoWithTag("NothingXServiceManager", "Nothing get battery callback battery:$batteryStr macAddress:$macAddress $callback")
                        dispatchBatteryCallback(macAddress, result)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including one from bind(), is logged here and never reaches the
            // caller.
            XLog.errorWithTag("NothingXServiceManager", "getBattery error ${e.message}")
        }
    }

    /**
     * A CommandListener receives the whole Bundle; any other listener gets only the battery string
     * and the address; a null callback receives nothing.
     */
    private fun dispatchBatteryCallback(macAddress: String, callbackData: Bundle) {
        val batteryStr = callbackData.getString("BATTERY")
        when (callback) {
            is CommandListener -> {
                (callback as CommandListener).onCommand(batteryStr, callbackData, macAddress)
            }
            else -> {
                callback?.onMessage(batteryStr, macAddress)
            }
        }
    }

    /**
     * Checks run in a fixed order: brand, then UUIDs, then device class. For example, a matching
     * device with no listed UUID, major class AUDIO_VIDEO and subclass HEADPHONES returns true.
     */
    fun isAudioDevice(device: BluetoothDevice?): Boolean {
        if (device == null) return false

        val deviceChecker = NothingDeviceChecker
        if (!deviceChecker.isNothingDevice(device)) {
            XLog.info("${device.address} isAudioDevice false ,is not nothing device")
            return false
        }

        // A UUID hit returns before the class is read, so such a device counts as audio even when
        // its class is null.
        if (deviceChecker.hasAnyUuid(device, uuids)) {
            XLog.info("${device.address} isAudioDevice true ,hit nothing uuid")
            return true
        }

        val bluetoothClass = device.bluetoothClass
        if (bluetoothClass == null) {
            XLog.info("${device.address} isAudioDevice false ,btClass is null")
            return false
        }

        val majorDeviceClass = bluetoothClass.majorDeviceClass
        val deviceClass = bluetoothClass.deviceClass
        XLog.info("${device.address} is audio device BluetoothClass:$bluetoothClass,majorClass:$majorDeviceClass,deviceClass:$deviceClass")

        when (majorDeviceClass) {
            BluetoothClass.Device.Major.AUDIO_VIDEO -> {
                // Only the headphones and wearable-headset subclasses pass; a loudspeaker, for
                // example, in the same major class returns false.
                val isAudioDevice = deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
                                   deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                XLog.info("${device.address} isAudioDevice $isAudioDevice ,majorClass is $majorDeviceClass")
                return isAudioDevice
            }
            BluetoothClass.Device.Major.UNCATEGORIZED -> {
                XLog.info("${device.address} isAudioDevice UNCATEGORIZED ")
                // Uncategorized devices fall back to profile matching, with HEADSET checked before
                // A2DP.
                if (bluetoothClass.doesClassMatch(BluetoothClass.PROFILE_HEADSET)) {
                    XLog.info("${device.address} isAudioDevice true ,doesClassMatch PROFILE_HEADSET")
                    return true
                } else {
                    val matches = bluetoothClass.doesClassMatch(BluetoothClass.PROFILE_A2DP)
                    XLog.info("${device.address} isAudioDevice $matches ,doesClassMatch PROFILE_A2DP")
                    return matches
                }
            }
            else -> {
                XLog.info("${device.address} isAudioDevice false ")
                return false
            }
        }
    }

    /**
     * Call this when the manager is no longer used.
     */
    fun release() {
        try {
            this.batteryFetcher?.release()
        } catch (e: Throwable) {
            // failures while releasing are ignored
        }
    }
}
