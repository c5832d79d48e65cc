/*
 * Matches a Bluetooth device against a fixed target by comparing hardware addresses, usable
 * wherever a (BluetoothDevice) -> Boolean is expected.
 */
package app.device2

import android.bluetooth.BluetoothDevice

class SameAddressMatcher(private val targetDevice: BluetoothDevice) : (BluetoothDevice) -> Boolean {
    fun matchesAddress(device: BluetoothDevice): Boolean = device.address == targetDevice.address

    override fun invoke(device: BluetoothDevice): Boolean = matchesAddress(device)
}
