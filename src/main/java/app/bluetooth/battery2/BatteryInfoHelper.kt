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

        fun isBatteryType(i: Int): Boolean {
            // Accepts 10 to 15 and 18 to 19; 16 and 17 are excluded.
            return i in 10..15 || i in 18..19
        }

        private fun parseBoolean(bArr: ByteArray?): Boolean {
            // Matches "true" in any letter case; null or any other text gives false.
            return bArr != null && String(bArr).lowercase(Locale.getDefault()) == "true"
        }

        private fun parseInt(bArr: ByteArray?): Int {
            if (bArr == null) {
                return -1
            }
            // Null or non-numeric bytes give -1, which callers treat as "not available". A stored
            // "-1" reads the same.
            return try {
                String(bArr).toInt()
            } catch (e: NumberFormatException) {
                -1
            }
        }

        fun isBatteryValid(bluetoothDevice: BluetoothDevice): Boolean {
            val bytes = NothingOsCore.readBytes(bluetoothDevice, 6)
            val bytes2 = NothingOsCore.readBytes(bluetoothDevice, 10)
            val bytes3 = NothingOsCore.readBytes(bluetoothDevice, 11)
            val bytes4 = NothingOsCore.readBytes(bluetoothDevice, 18)
            // The headset flag is only logged; it does not affect the result.
            val parseBoolean = parseBoolean(bytes)
            val parseInt = parseInt(bytes2)
            val parseInt2 = parseInt(bytes3)
            val parseInt3 = parseInt(bytes4)
            CardLabLogger.debugTagged(
                TAG,
                "isBatteryValid isHeadset: " + parseBoolean + ", leftBattery: " + parseInt + ", rightBattery: " + parseInt2 + ", mainBattery: " + parseInt3
            )
            // The device counts as valid once any one of the three levels parsed, for example left
            // 80 with right and main both -1.
            if (parseInt <= -1 && parseInt2 <= -1 && parseInt3 <= -1) {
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
            // Every read of this property fetches the metadata again; nothing is cached.
            val readInt = parseInt(instance.readBytes(device, 10))
            val readInt2 = parseInt(instance.readBytes(device, 11))
            val readInt3 = parseInt(instance.readBytes(device, 12))
            val readInt4 = parseInt(instance.readBytes(device, 18))
            val readBoolean = parseBoolean(instance.readBytes(device, 13))
            val readBoolean2 = parseBoolean(instance.readBytes(device, 14))
            val readBoolean3 = parseBoolean(instance.readBytes(device, 15))
            val readBoolean4 = parseBoolean(instance.readBytes(device, 19))
            // The value from key 12 is left out of this check. Only 10, 11 and 18 all at -1 yield
            // null.
            if (readInt == -1 && readInt2 == -1 && readInt4 == -1) {
                return null
            }
            // Levels that did not parse are passed on as -1.
            val batteryInfo = BatteryInfo(
                mDevice.address,
                readInt,
                readInt2,
                readInt3,
                readBoolean,
                readBoolean2,
                readBoolean3,
                readInt4,
                readBoolean4,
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
