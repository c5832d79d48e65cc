/*
 * Stand-in for the vendor's Bluetooth compat library (not available here), which wraps the
 * system API BluetoothAdapter.OnMetadataChangedListener for apps: only the listener type the app
 * extends.
 */
package compat

import android.bluetooth.BluetoothDevice

object BluetoothAdapterCompat {
    abstract class BluetoothMetadataListener {
        abstract fun onMetadataChanged(device: BluetoothDevice?, key: Int, value: ByteArray?)
    }
}
