/*
 * Classifies Bluetooth devices from their reported data. isAirpods builds a two-entry UUID list
 * and passes it to hasAnyUuid, which compares each reported service UUID with the list as
 * case-insensitive strings. isNothingDevice rejects null devices, devices with no class, and
 * phones, computers and imaging devices, then decides by a MAC prefix match on the address.
 * isDeviceConnected reads connection state by reflection on a non-public isConnected method.
 */
package app.watch

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid

object NothingDeviceChecker {
    fun isAirpods(btDevice: BluetoothDevice?): Boolean {
        val uuids = ArrayList<ParcelUuid>()
        val uuid = "74ec2172-0bad-4d01-8f77-997b2be0722a"
        val clazUuid = ParcelUuid.fromString(uuid)
        uuids.add(clazUuid)
        val lefUuid = "2a72e02b-7b99-778f-014d-ad0b7221ec74"
        val leftUuid = ParcelUuid.fromString(lefUuid)
        uuids.add(leftUuid)
        return hasAnyUuid(btDevice, uuids)
    }

    /**
     * 判断蓝牙设备当前是否已连接
     */
    @SuppressLint("DiscouragedPrivateApi")
    fun BluetoothDevice.isDeviceConnected(): Boolean {
        var isConnected = false
        try {
            // Any reflection failure, such as a missing method or denied access, is caught and
            // reported as not connected.
            val m = this.javaClass.getDeclaredMethod("isConnected")
            m.isAccessible = true
            // Comparing with == true makes a null or non-Boolean result count as false.
            isConnected = m.invoke(this) == true
            if (isConnected) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 判断device是否是nothing的设备
     * @param btDevice 目标设备
     */
    fun isNothingDevice(btDevice: BluetoothDevice?): Boolean {
        var result = false
        val before = System.currentTimeMillis()
        if (btDevice == null) {
            XLog.error(" target device is null when you call is Nothing Device method")
            return false
        }
        val bluetoothClass = btDevice.getBluetoothClass()
        if (bluetoothClass == null) {
            return false
        }
        val majorDeviceClass = bluetoothClass.getMajorDeviceClass()
        // Only these three major classes return early. Any other class, for example AUDIO_VIDEO or
        // WEARABLE, falls through to the MAC prefix check.
        when (majorDeviceClass) {
            BluetoothClass.Device.Major.PHONE -> return false
            BluetoothClass.Device.Major.COMPUTER -> return false
            BluetoothClass.Device.Major.IMAGING -> return false
            else -> {
                val macAddress = btDevice.getAddress()
                result = WatchMacPrefixes.matchesMacPrefix(macAddress)
                if (XLog.debugEnabled) {
                    XLog.debug("time spend for call is nothing device:" + (System.currentTimeMillis() - before))
                }
            }
        }
        return result
    }

    fun hasAnyUuid(btDevice: BluetoothDevice?, uuids: ArrayList<ParcelUuid>): Boolean {
        var hasUuid = false
        // A null array, whether from a null device or from none reported, counts as no match.
        val deviceUuids = btDevice?.getUuids()
        if (deviceUuids == null) {
            XLog.warn("target device has no uuid")
            return false
        }

        // Returns on the first pair that matches ignoring case. With 3 device UUIDs and 2 targets,
        // this makes at most 6 comparisons.
        for (uuid in deviceUuids) {
            for (targetUuid in uuids) {
                if (uuid.toString().equals(targetUuid.toString(), ignoreCase = true)) {
                    return true
                }
            }
        }
        return hasUuid
    }
}
