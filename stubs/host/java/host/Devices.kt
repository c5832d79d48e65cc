/*
 * Part of the stand-in for the phone (test scope): puts the phone's battery and the Bluetooth
 * devices into Robolectric's shadows and sends the broadcasts Android sends when they change
 * (sticky battery status; ACL and profile connection changes; a device's new battery level).
 * Fast Pair metadata (earbuds' left/right/case levels) go through the vendor OS core stand-in
 * (osclient.OsCoreClient), as the device would report them.
 */
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import org.robolectric.Shadows.shadowOf

object Devices {
    /** Connection-state actions of the profiles, by the names the commands take. */
    val PROFILE_ACTIONS = mapOf(
        "headset" to "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
        "a2dp" to "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED",
        "le_audio" to "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED",
        "hearing_aid" to "android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED",
        "hid_host" to "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED",
        "hid_device" to "android.bluetooth.hiddevice.profile.action.CONNECTION_STATE_CHANGED",
    )

    private val PROFILE_IDS = mapOf("headset" to 1, "a2dp" to 2, "hid_host" to 4, "hid_device" to 19, "hearing_aid" to 21, "le_audio" to 22)

    /** Per profile, the devices connected over it, which the profile's proxy lists. */
    private val connected = HashMap<Int, MutableList<BluetoothDevice>>()

    private fun proxy(adapter: BluetoothAdapter, devices: List<BluetoothDevice>) = object : BluetoothProfile {
        override fun onServiceConnected(service: android.os.IBinder?) {}
        override fun onServiceDisconnected() {}
        override fun getAdapter(): BluetoothAdapter = adapter
        override fun getConnectedDevices(): List<BluetoothDevice> = devices.toList()
        override fun getDevicesMatchingConnectionStates(states: IntArray): List<BluetoothDevice> =
            if (BluetoothProfile.STATE_CONNECTED in states) devices.toList() else emptyList()
        override fun getConnectionState(device: BluetoothDevice): Int =
            if (devices.any { it.address == device.address }) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
    }

    private fun adapter(context: Context): BluetoothAdapter =
        context.getSystemService(BluetoothManager::class.java).adapter

    /** Forgets the devices of an earlier run (Robolectric resets the shadows between tests). */
    fun reset() = connected.clear()

    fun device(context: Context, address: String): BluetoothDevice = adapter(context).getRemoteDevice(address)

    /** The phone's battery: its level in percent and whether it is plugged in. */
    fun phoneBattery(context: Context, level: Int, plugged: Boolean = false) {
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_USB else 0))
    }

    /** A bonded device connects over a profile; level -1 means it reports no battery level. */
    fun connect(context: Context, address: String, name: String, profile: String, deviceClass: Int, level: Int = -1): BluetoothDevice {
        shadowOf(adapter(context)).setEnabled(true)
        val device = device(context, address)
        shadowOf(device).setName(name)
        shadowOf(device).setBluetoothClass(BluetoothClass(deviceClass))
        shadowOf(device).setBatteryLevel(level)
        shadowOf(device).setConnected(true)
        val bonded = adapter(context).bondedDevices.orEmpty().filter { it.address != address } + device
        shadowOf(adapter(context)).setBondedDevices(bonded.toSet())
        val profileId = PROFILE_IDS.getValue(profile)
        val list = connected.getOrPut(profileId) { ArrayList<BluetoothDevice>().also { shadowOf(adapter(context)).setProfileProxy(profileId, proxy(adapter(context), it)) } }
        list.removeIf { it.address == address }
        list.add(device)
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        context.sendBroadcast(profileIntent(profile, device, BluetoothProfile.STATE_CONNECTED))
        return device
    }

    fun disconnect(context: Context, address: String, profile: String) {
        val device = device(context, address)
        shadowOf(device).setConnected(false)
        connected[PROFILE_IDS.getValue(profile)]?.removeIf { it.address == address }
        context.sendBroadcast(profileIntent(profile, device, BluetoothProfile.STATE_DISCONNECTED))
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /** The device reports a new battery level. */
    fun level(context: Context, address: String, level: Int) {
        val device = device(context, address)
        shadowOf(device).setBatteryLevel(level)
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BATTERY_LEVEL, level))
    }

    /** The device reports a metadata value (e.g. key 10/11/12 = left/right/case level) to the OS core service. */
    fun metadata(context: Context, address: String, key: Int, value: String) =
        osclient.OsCoreClient.setMetadata(device(context, address), key, value.toByteArray())

    private fun profileIntent(profile: String, device: BluetoothDevice, state: Int) =
        Intent(PROFILE_ACTIONS[profile] ?: error("no profile $profile: one of ${PROFILE_ACTIONS.keys}"))
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state)

    /** The start's `battery` and `bt` commands. */
    fun command(context: Context, command: String, args: List<String>) {
        when {
            command == "battery" -> phoneBattery(context, args[0].toInt(), args.getOrNull(1) == "plugged")
            args[0] == "connect" -> connect(context, args[1], args[2], args[3], Integer.decode(args[4]), args.getOrNull(5)?.toInt() ?: -1)
            args[0] == "disconnect" -> disconnect(context, args[1], args[2])
            args[0] == "level" -> level(context, args[1], args[2].toInt())
            args[0] == "meta" -> metadata(context, args[1], args[2].toInt(), args[3])
            else -> error("bt connect|disconnect|level|meta ...")
        }
    }
}
