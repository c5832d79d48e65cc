/*
 * Reads a Bluetooth device's battery levels and charging flags as byte values fetched by numeric
 * key through readBytes, parsing each one as decimal text or as the word true. isBatteryValid only
 * checks that at least one of the left, right or main levels parsed. The batteryInfo getter also
 * reads the case level and four charging flags, and returns a BatteryInfo that wraps a new
 * BluetoothDeviceInfo. Values that are missing or not numbers become -1, and anything other than
 * true in any letter case becomes false.
 */
package app.bluetooth.battery2

import android.bluetooth.BluetoothDevice
import app.bluetooth.model.BatteryInfo
import app.bluetooth.model.BluetoothDeviceInfo
import app.bluetooth.model.DeviceCategory
import app.bluetooth.model.DeviceType
import app.device.NothingOsCore
import com.taltato.hearthstone.common.CardLabLogger
import java.util.Locale

class BatteryInfoHelper(device: BluetoothDevice) {
    private val mDevice: BluetoothDevice

    companion object {
        private const val TAG = "FastPairBatteryHelper"

        /**
         * True for keys 10–15 and 18–19, the same set of keys the batteryInfo getter reads. For
         * example, 12 gives true, while 6 and 16 give false.
         */
        fun isBatteryType(i: Int): Boolean {
            return i in 10..15 || i in 18..19
        }

        private fun parseBoolean(bArr: ByteArray?): Boolean {
            // Compares the decoded text after lowercasing, so "TRUE" and "True" give true. Null or
            // any other text gives false.
            return bArr != null && String(bArr).lowercase(Locale.getDefault()) == "true"
        }

        private fun parseInt(bArr: ByteArray?): Int {
            if (bArr == null) {
                return -1
            }
            // -1 marks a missing value both for null input and for text that is not a plain
            // integer. For example, "85" gives 85, but "85%" or " 85" gives -1.
            return try {
                String(bArr).toInt()
            } catch (e: NumberFormatException) {
                -1
            }
        }

        fun isBatteryValid(bluetoothDevice: BluetoothDevice): Boolean {
            // The headset flag read from key 6 only goes into the log line and never changes the
            // result.
            val headsetBytes = NothingOsCore.readBytes(bluetoothDevice, 6)
            val leftBytes = NothingOsCore.readBytes(bluetoothDevice, 10)
            val rightBytes = NothingOsCore.readBytes(bluetoothDevice, 11)
            val mainBytes = NothingOsCore.readBytes(bluetoothDevice, 18)
            val isHeadset = parseBoolean(headsetBytes)
            val leftBattery = parseInt(leftBytes)
            val rightBattery = parseInt(rightBytes)
            val mainBattery = parseInt(mainBytes)
            CardLabLogger.debugTagged(
                TAG,
                "isBatteryValid isHeadset: " + isHeadset + ", leftBattery: " + leftBattery + ", rightBattery: " + rightBattery + ", mainBattery: " + mainBattery
            )
            // Returns false only when the left, right and main levels are all -1 or below.
            if (leftBattery <= -1 && rightBattery <= -1 && mainBattery <= -1) {
                return false
            }
            return true
        }
    }

    init {
        mDevice = device!!
    }

    val batteryInfo: BatteryInfo?
        get() {
            val instance = NothingOsCore
            val device = mDevice
            val leftLevel = parseInt(instance.readBytes(device, 10))
            val rightLevel = parseInt(instance.readBytes(device, 11))
            val caseLevel = parseInt(instance.readBytes(device, 12))
            val mainLevel = parseInt(instance.readBytes(device, 18))
            val leftCharging = parseBoolean(instance.readBytes(device, 13))
            val rightCharging = parseBoolean(instance.readBytes(device, 14))
            val caseCharging = parseBoolean(instance.readBytes(device, 15))
            val mainCharging = parseBoolean(instance.readBytes(device, 19))
            // The case level is left out of this check, so a device that reports only a case level
            // still gets null.
            if (leftLevel == -1 && rightLevel == -1 && mainLevel == -1) {
                return null
            }
            val batteryInfo = BatteryInfo(
                mDevice.address,
                leftLevel,
                rightLevel,
                caseLevel,
                leftCharging,
                rightCharging,
                caseCharging,
                mainLevel,
                mainCharging,
                BluetoothDeviceInfo(
                    mDevice.address,
                    mDevice.name,
                    null,
                    DeviceCategory.FASTPAIR_DEVICE,
                    DeviceType.fromDevice(mDevice),
                    1,
                    0L,
                    false
                )
            )
            CardLabLogger.debugTagged(TAG, "getBluetoothBatteryInfo: " + batteryInfo)
            return batteryInfo
        }
}
