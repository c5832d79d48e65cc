/*
 * Builds a BatteryInfo for a general Bluetooth device from one battery level. The level comes
 * either from the caller or from a reflective call to getBatteryLevel on the device. Every path
 * checks the level with BatteryUtil.isValidLevel and returns null when the check fails. A valid
 * level is stored in the main field, with left, right and case set to zero and not charging. The
 * class keeps no state between calls.
 */
package app.bluetooth.battery

import android.bluetooth.BluetoothDevice
import app.bluetooth.model.BatteryInfo
import app.bluetooth.model.BluetoothDeviceInfo
import app.bluetooth.model.DeviceCategory
import app.bluetooth.model.DeviceType
import app.device2.BatteryUtil
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ReflectUtils

class GeneralDeviceStrategy {


    /**
     * Checks the level again even though both callers already check it, so an invalid level gives
     * null rather than a record. The device address serves as the id of both the record and its
     * device info.
     */
    private fun createBatteryInfo(device: BluetoothDevice, battery: Int): BatteryInfo? {
        if (BatteryUtil.isValidLevel(battery)) {
            val batteryInfo = BatteryInfo(
                id = device.address,
                left = 0,
                right = 0,
                case = 0,
                leftCharging = false,
                rightCharging = false,
                caseCharging = false,
                main = battery,
                device = BluetoothDeviceInfo(
                    id = device.address,
                    deviceName = device.name,
                    null,
                    category = DeviceCategory.GENERAL_BLUETOOTH,
                    type = DeviceType.fromDevice(device),
                    1,
                    0L,
                    false,
                    bluetoothClass = device.bluetoothClass
                )
            )
            CardLabLogger.debugTagged(
                "GeneralDeviceStrategy",
                "createBatteryInfo device: $device battery: $battery"
            )
            return batteryInfo
        }
        return null
    }

    //  Get battery level
    private fun readBatteryLevel(device: BluetoothDevice): Int {
        return try {
            // Any failure, whether the method is absent, the call is refused or the result isn't
            // an Int, yields -1 instead of throwing; callers then judge it with
            // BatteryUtil.isValidLevel.
            ReflectUtils.forObject(device).getMethod("getBatteryLevel").invoke(device) as Int
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * Logs a warning and returns null whenever the level read by reflection fails
     * BatteryUtil.isValidLevel.
     */
    fun getBatteryInfo(device: BluetoothDevice): BatteryInfo? {
        // Try to read battery level via reflection
        val batteryValue = readBatteryLevel(device)

        if (BatteryUtil.isValidLevel(batteryValue)) {
            return createBatteryInfo(device, batteryValue)
        } else {
            CardLabLogger.warnTagged("GeneralDeviceStrategy", "Invalid battery level: $batteryValue")
        }

        return null
    }

    /**
     * A valid level from the caller wins. Otherwise the method falls back to the reflective read,
     * which may itself log a warning and return null.
     */
    fun getBatteryInfoWithLevel(device: BluetoothDevice, battery: Int): BatteryInfo? {
        if (BatteryUtil.isValidLevel(battery)) {
            return createBatteryInfo(device, battery)
        }

        // Try to read battery level via reflection as last resort
        return getBatteryInfo(device)
    }

    /**
     * Both hooks do nothing, since the class tracks no devices between calls.
     */
    fun onDeviceRemoved(device: BluetoothDevice) {}

    fun clear() {}

    companion object {
    }
}
