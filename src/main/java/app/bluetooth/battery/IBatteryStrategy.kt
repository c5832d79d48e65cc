package app.bluetooth.battery

import android.bluetooth.BluetoothDevice
import app.bluetooth.model.BatteryInfo

/** Reads the battery of the devices one strategy handles. */
interface IBatteryStrategy {
    fun getBatteryInfo(device: BluetoothDevice): BatteryInfo?

    fun onDeviceDisconnected(device: BluetoothDevice)

    fun release()
}
