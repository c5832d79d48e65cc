/*
 * Tracks device connections for one Bluetooth profile and reports them to a ConnectionCallback. It
 * uses two sources: a profile proxy, bound through getProfileProxy, that lists devices already
 * connected, and a broadcast receiver for the profile's connect and active-device actions. connect
 * must run first, because it stores the ProfileAction that both listeners check before acting and
 * it registers the receiver. Every reported connection or disconnection also updates
 * DeviceProfileRegistry with the profile's mask, and disconnect closes the proxy and unregisters
 * the receiver.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.device.NothingOsCore
import app.watch.NothingDeviceChecker
import com.taltato.hearthstone.common.CardLabLogger

class ProfileVisitor(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter,
    private val listener: ConnectionCallback
) : ProfileHandler {
    /**
     * Set by connect; while it is null, both the service listener and the receiver ignore every
     * event.
     */
    private var profile: ProfileAction? = null
    private var proxy: BluetoothProfile? = null

    private val serviceListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceDisconnected(profileType: Int) {
        }

        override fun onServiceConnected(profileType: Int, proxy: BluetoothProfile) {
            if (this@ProfileVisitor.profile != null) {
                this@ProfileVisitor.proxy = proxy
                // Reading connectedDevices can throw, and any failure is treated as an empty list,
                // so the loop below simply does nothing.
                val devices = try { this@ProfileVisitor.proxy?.connectedDevices ?: emptyList() } catch (_: Throwable) { emptyList() }
                CardLabLogger.debugTagged("ProfileVisitor", "onServiceConnected proxy: $proxy, profile: $profileType")
                val validDevices = devices.filter { it.address != null }
                for (device in validDevices) {
                    DeviceProfileRegistry.addProfile(device, this@ProfileVisitor.profile!!.profileMask)
                    this@ProfileVisitor.listener.onDeviceConnected(this@ProfileVisitor.profile!!.profileId, device)
                    // A device that is already connected when the proxy binds is also reported
                    // active, but only if isSupportedDevice finds it in one of its lists.
                    if (this@ProfileVisitor.isSupportedDevice(device)) {
                        this@ProfileVisitor.listener.onDeviceActive(this@ProfileVisitor.profile!!.profileId, device)
                    }
                }
            }
        }
    }
    private var receiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
            if (device != null && device.address != null && this@ProfileVisitor.profile != null) {
                if (intent.action == this@ProfileVisitor.profile!!.connectAction) {
                    // Releasing a lock that is still held before acquiring it again restarts the
                    // timeout on each connect broadcast instead of stacking holds;
                    // acquire(10*1000) releases itself after 10,000 ms.
                    wakeLock?.let {
                        if (it.isHeld) {
                            wakeLock?.release()
                        }
                    }
                    wakeLock?.acquire(10*1000)
                    // A broadcast without a state extra is read as disconnected.
                    val state =
                        intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    val profileName = this@ProfileVisitor.profile!!.profileName
                    val action = intent.action
                    CardLabLogger.debugTagged("ProfileVisitor", "onReceive $device profile:$profileName $action, state: $state")
                    // Connected registers the mask and reports the device. Disconnected is acted
                    // on only when NothingDeviceChecker says the device is not still connected.
                    // Any other state, such as connecting, is only logged.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        DeviceProfileRegistry.addProfile(device, this@ProfileVisitor.profile!!.profileMask)
                        this@ProfileVisitor.listener.onDeviceConnected(this@ProfileVisitor.profile!!.profileId, device)

                    } else if (state == BluetoothProfile.STATE_DISCONNECTED && !with(NothingDeviceChecker) { device.isDeviceConnected() }) {
                        DeviceProfileRegistry.removeProfile(device, this@ProfileVisitor.profile!!.profileMask)
                        this@ProfileVisitor.listener.onDeviceDisconnected(this@ProfileVisitor.profile!!.profileId, device)
                    }
                } else if (intent.action == this@ProfileVisitor.profile!!.activeDeviceAction) {
                    // Active-device broadcasts skip the wake lock and the registry and only notify
                    // the listener.
                    this@ProfileVisitor.listener.onDeviceActive(this@ProfileVisitor.profile!!.profileId, device)
                }
            }
        }
    }

    private var powerManager: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    companion object {
    }

    init {
        this.powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // A partial wake lock keeps the CPU running while the screen may be off; the receiver
        // acquires it per broadcast.
        this.wakeLock = powerManager!!.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "wakeLock::ProfileVisitor"
        )
    }

    /**
     * Queries the four list ids in order and returns true at the first list that contains the
     * device. A query that throws or returns null counts as not found, and the next id is tried.
     */
    private fun isSupportedDevice(device: BluetoothDevice): Boolean {
        try {
            if (NothingOsCore.getDeviceList(1)?.contains(device) == true) {
                return true
            }
        } catch (e: Throwable) {
        }
        try {
            if (NothingOsCore.getDeviceList(2)?.contains(device) == true) {
                return true
            }
        } catch (e: Throwable) {
        }
        try {
            if (NothingOsCore.getDeviceList(22)?.contains(device) == true) {
                return true
            }
        } catch (e: Throwable) {
        }
        try {
            if (NothingOsCore.getDeviceList(19)?.contains(device) == true) {
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }

    override fun disconnect(profile: ProfileAction) {
        // The proxy is closed with the profileId of the argument, not of the profile stored by
        // connect.
        bluetoothAdapter.closeProfileProxy(profile.profileId, this.proxy)
        try {
            // unregisterReceiver throws if the receiver is not registered; that failure is
            // swallowed so the method can still finish.
            context.unregisterReceiver(this.receiver)
        } catch (_: Throwable) {
        }
        this.receiver = null
    }

    override fun connect(profile: ProfileAction) {
        this.profile = profile
        val intentFilter = IntentFilter()
        intentFilter.addAction(profile.connectAction)
        if (profile.activeDeviceAction != null) {
            intentFilter.addAction(profile.activeDeviceAction)
        }
        // The receiver is registered before the proxy is requested, so broadcasts that arrive
        // while the proxy is binding are still handled.
        context.registerReceiver(this.receiver, intentFilter)
        this.bluetoothAdapter.getProfileProxy(context, this.serviceListener, profile.profileId)
    }
}
