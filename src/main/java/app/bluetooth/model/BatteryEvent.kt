package app.bluetooth.model

import android.bluetooth.BluetoothDevice

/** A new battery level reported for a device that is already shown. */
data class BatteryEvent(val device: BluetoothDevice, val level: Int)
