package app.bluetooth

import android.bluetooth.BluetoothDevice

/** Profile events of a device: connected, made the active device, disconnected. */
interface ConnectionCallback {
    fun onDeviceConnected(profileId: Int, device: BluetoothDevice)

    fun onDeviceActive(profileId: Int, device: BluetoothDevice)

    fun onDeviceDisconnected(profileId: Int, device: BluetoothDevice)
}
