/*
 * Keeps a bitmask of connected profiles for each Bluetooth device. Adding a profile ORs its bits
 * in, and removing one clears them; a device is dropped once its mask reaches zero. cachedSize
 * holds the device count from after the last change. Only addProfile compares it with the current
 * count, and when the count has moved it reports the new count for every pending mask.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import app.device2.BatteryWidget
import java.util.Collections

object DeviceProfileRegistry {
    private val deviceProfiles =
        Collections.synchronizedMap(HashMap<BluetoothDevice, Int>())
    private val pendingProfiles = LinkedHashSet<Int>()

    private var cachedDevices: Set<BluetoothDevice> = emptySet()
    private var cachedSize = 0

    fun addProfile(device: BluetoothDevice, profileMask: Int) {
        // A device that is not yet listed gets the mask as is; otherwise the bits merge, so
        // existing 2 plus mask 1 gives 3.
        deviceProfiles.compute(device) { _, existing ->
            if (existing != null) profileMask or existing else profileMask
        }
        // Runs before cachedSize is refreshed, since it compares the old count with the new one.
        notifyChanged()
        cachedSize = getDevices().size
    }

    fun removeProfile(device: BluetoothDevice, profileMask: Int) {
        // Clears the given bits, so 3 with mask 1 leaves 2; a device that was absent stays absent,
        // because returning null adds no key.
        deviceProfiles.compute(device) { _, existing ->
            if (existing != null) profileMask.inv() and existing else null
        }

        // A zero mask means no profiles are left, so the entry goes and getDevices stops listing
        // the device.
        if (deviceProfiles[device] == 0) {
            deviceProfiles.remove(device)
        }

        cachedSize = getDevices().size
    }

    // True when every profile bit recorded for the device is contained in profileMask
    fun hasProfile(device: BluetoothDevice, profileMask: Int): Boolean {
        val existing = deviceProfiles[device] ?: return false
        return (profileMask and existing) == existing
    }

    fun removeDevice(device: BluetoothDevice) {
        deviceProfiles.remove(device)
        cachedSize = getDevices().size
    }

    fun getDevices(): Set<BluetoothDevice> =
        deviceProfiles.keys.toSet()

    fun addPendingProfile(profileMask: Int) {
        pendingProfiles.add(profileMask)
    }

    fun removePendingProfile(profileMask: Int) {
        pendingProfiles.remove(profileMask)
    }

    fun clearAll() {
        deviceProfiles.clear()
        cachedSize = getDevices().size
    }

    // Reports the new device count to every pending entry when the count has changed
    private fun notifyChanged() {
        val size = getDevices().size
        if (cachedSize != size) {
            for (pending in pendingProfiles) {
                BatteryWidget.logDeviceConnect(pending, size)
            }
        }
    }
}
