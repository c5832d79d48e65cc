/*
 * Maps a Bluetooth device's major class to one of eight enum values through fromDevice.
 */
package app.bluetooth.model

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice

/** A device's major Bluetooth class. */
enum class DeviceType {
    COMPUTER, PERIPHERAL, WEARABLE, TOY, PHONE, AUDIO_VIDEO, HEALTH, IMAGING;

    companion object {
        /** Null when the device has no class or one of another major class. */
        fun fromDevice(device: BluetoothDevice): DeviceType? =
            when (runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()) {
                BluetoothClass.Device.Major.COMPUTER -> COMPUTER
                BluetoothClass.Device.Major.PERIPHERAL -> PERIPHERAL
                BluetoothClass.Device.Major.WEARABLE -> WEARABLE
                BluetoothClass.Device.Major.TOY -> TOY
                BluetoothClass.Device.Major.PHONE -> PHONE
                BluetoothClass.Device.Major.AUDIO_VIDEO -> AUDIO_VIDEO
                BluetoothClass.Device.Major.HEALTH -> HEALTH
                BluetoothClass.Device.Major.IMAGING -> IMAGING
                else -> null
            }
    }
}
