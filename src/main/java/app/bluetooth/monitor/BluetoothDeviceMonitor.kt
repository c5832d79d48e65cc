/*
 * Tracks Bluetooth device connections and battery levels and reports them to a DeviceListener.
 * Construction reads the adapter from BluetoothManager, creates one ProfileVisitor per profile
 * action with this monitor as the ConnectionCallback, and registers a broadcast receiver for
 * adapter, ACL, connection-state and battery intents. Receiver events and profile events both pass
 * through onDeviceConnected and onDeviceDisconnected, which check DeviceProfileRegistry and post
 * to the listener on a single-thread coroutine scope. release undoes this setup: it dispatches the
 * visitors, unregisters the receiver and closes the scope's executor.
 */
package app.bluetooth.monitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.bluetooth.A2dpAction
import app.bluetooth.ConnectionCallback
import app.bluetooth.DeviceProfileRegistry
import app.bluetooth.HeadsetAction
import app.bluetooth.HearingAidAction
import app.bluetooth.HidDeviceAction
import app.bluetooth.HidHostAction
import app.bluetooth.LeAudioAction
import app.bluetooth.ProfileVisitor
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor

class BluetoothDeviceMonitor(
    private val context: Context,
    listener: DeviceListener,
) : ConnectionCallback {

    private val deviceListener: DeviceListener = listener

    private lateinit var btAdapter: BluetoothAdapter
    /**
     * Assigned once in createProfileVisitors and kept so that release can hand the same instances
     * back to dispatch on their matching actions.
     */
    private lateinit var headsetVisitor: ProfileVisitor
    private lateinit var a2dpVisitor: ProfileVisitor
    private lateinit var aidVisitor: ProfileVisitor
    private lateinit var leAudioVisitor: ProfileVisitor
    private lateinit var hidVisitor: ProfileVisitor
    private lateinit var hidHostVisitor: ProfileVisitor

    /**
     * Lazy, so the executor thread is created on the first launch, or in release if no event ever
     * launched a coroutine.
     */
    private val scope by lazy { createScope() }

    /**
     * Declared above the init block, so it is already assigned when registerReceiver runs; Kotlin
     * runs property initializers and init blocks in source order.
     */
    private var receiver: BroadcastReceiver? =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null) {
                    val eventDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    CardLabLogger.debugTagged(TAG,"onReceive action: ${intent.action}, device: " + eventDevice)
                    when (intent.action) {
                        // A missing EXTRA_STATE defaults to STATE_OFF, so such an intent is
                        // treated as the adapter turning off.
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            val state =
                                intent.getIntExtra(
                                    BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.STATE_OFF
                                )
                            if (state == BluetoothAdapter.STATE_OFF) {
                                // These listener calls run on the receiver's thread, not on scope.
                                // They hold the lock on the registry's device collection while
                                // iterating, and the registry is cleared only after every device
                                // has been reported.
                                val devices = DeviceProfileRegistry.getDevices()
                                synchronized(devices) {
                                    for (device in devices) {
                                        deviceListener.onDeviceDisconnected(device)
                                    }
                                }
                                DeviceProfileRegistry.clearAll()
                            }
                        }
                        // The profile id is -1 because ACL events carry no profile.
                        BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothAdapter.ACTION_BLE_ACL_CONNECTED -> {
                            val device =
                                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice::class.java
                                )
                            if (device != null) {
                                onDeviceConnected(
                                    -1,
                                    device,
                                )
                            }
                        }
                        // Only STATE_CONNECTED and STATE_DISCONNECTED are handled; intermediate
                        // states such as connecting are ignored.
                        BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                            val state: Int =
                                intent.getIntExtra(
                                    BluetoothAdapter.EXTRA_CONNECTION_STATE,
                                    BluetoothAdapter.STATE_DISCONNECTED
                                )
                            val device =
                                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice::class.java
                                ) ?: return
                            when (state) {
                                BluetoothAdapter.STATE_CONNECTED -> {
                                    onDeviceConnected(
                                        -1,
                                        device,
                                    )
                                }
                                BluetoothAdapter.STATE_DISCONNECTED -> {
                                    // Removing the device first is required, because
                                    // onDeviceDisconnected reports only devices that the registry
                                    // no longer holds. Without this step, a registered device
                                    // would never be reported as disconnected.
                                    DeviceProfileRegistry.removeDevice(device)
                                    onDeviceDisconnected(
                                        -1,
                                        device,
                                    )
                                }
                            }
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothAdapter.ACTION_BLE_ACL_DISCONNECTED -> {
                            val device =
                                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice::class.java
                                ) ?: return
                            DeviceProfileRegistry.removeDevice(device)
                            onDeviceDisconnected(
                                -1,
                                device,
                            )
                        }
                        BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED -> {
                            // The -1 default marks a missing or unknown level, which
                            // notifyBatteryLevel treats as a disconnect.
                            val level = intent.getIntExtra(
                                BluetoothDevice.EXTRA_BATTERY_LEVEL,
                                -1
                            )
                            CardLabLogger.debugTagged(TAG,"ACTION_BATTERY_LEVEL_CHANGED device: " + eventDevice + ", level: " + level)
                            if (eventDevice != null) {
                                notifyBatteryLevel(eventDevice, level)
                            }
                        }
                    }
                }
            }
        }

    /**
     * A known level goes to the listener on scope. A level of -1 goes through onDeviceDisconnected
     * instead, and the registry is not cleared first. For example, a headset still held in
     * DeviceProfileRegistry that sends level -1 produces no listener call at all.
     */
    private fun notifyBatteryLevel(eventDevice: BluetoothDevice, level: Int) {
        if (level != -1) {
            scope.launch {
                deviceListener.onBatteryLevelChanged(eventDevice, level)
            }
        } else {
            onDeviceDisconnected(
                -1,
                eventDevice,
            )
        }
    }

    /**
     * Reads the lateinit adapter, so it is valid only after the init block has run, which is
     * always the case once the constructor returns.
     */
    val isBluetoothEnabled: Boolean
        get() = btAdapter.isEnabled

    /** True while Bluetooth is on and a bonded device is connected or holds a profile. */
    fun isBTDeviceConnected(): Boolean =
        isBluetoothEnabled && (btAdapter.bondedDevices.orEmpty().any { it.isConnected } || DeviceProfileRegistry.getDevices().isNotEmpty())

    /**
     * The adapter is assigned before the visitors are created because each visitor receives
     * btAdapter. The receiver is registered last, after all profile callbacks are in place.
     */
    init {
        val bluetoothManager: BluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btAdapter = bluetoothManager.adapter
        createProfileVisitors()
        registerReceiver()
    }

    /**
     * The receiver is registered with the context passed to the constructor, and release
     * unregisters it from that same context.
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothAdapter.ACTION_BLE_ACL_DISCONNECTED)
        filter.addAction(BluetoothAdapter.ACTION_BLE_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED)
        context.registerReceiver(receiver, filter)
    }

    private fun createProfileVisitors() {
        // Each visitor gets this monitor as its callback, so profile events reach onDeviceConnected
        // and onDeviceDisconnected below.
        headsetVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { HeadsetAction.instance.accept(it) }

        a2dpVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { A2dpAction.instance.accept(it) }

        aidVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { HearingAidAction.instance.accept(it) }

        leAudioVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { LeAudioAction.instance.accept(it) }

        hidVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { HidDeviceAction.instance.accept(it) }

        hidHostVisitor = ProfileVisitor(context = context, bluetoothAdapter = btAdapter, listener = this)
            .also { HidHostAction.instance.accept(it) }
    }

    /**
     * Profile callbacks that mark a device active are reported to the listener as onDeviceAdded.
     */
    override fun onDeviceActive(profileId: Int, device: BluetoothDevice) {
        scope.launch { deviceListener.onDeviceAdded(device) }
    }

    /**
     * Both profile callbacks and receiver ACL events arrive here. Because scope has one thread,
     * listener calls run one at a time in launch order. onDeviceConnected is a suspend function,
     * so it can only be called inside a coroutine like this one.
     */
    override fun onDeviceConnected(profileId: Int, device: BluetoothDevice) {
        scope.launch { deviceListener.onDeviceConnected(device) }
    }

    /**
     * The listener is notified only when no profile still holds the device in
     * DeviceProfileRegistry. A device that drops one profile while keeping another therefore stays
     * connected from the listener's view.
     */
    override fun onDeviceDisconnected(profileId: Int, device: BluetoothDevice) {
        if (!DeviceProfileRegistry.getDevices().contains(device)) {
            scope.launch { deviceListener.onDeviceDisconnected(device) }
        }
    }

    fun release() {
        // Any throwable, whether from a dispatch or from unregistering, skips the remaining steps
        // and is only logged. In that case the receiver may stay registered.
        try {
            A2dpAction.instance.dispatch(a2dpVisitor)
            HeadsetAction.instance.dispatch(headsetVisitor)
            HearingAidAction.instance.dispatch(aidVisitor)
            LeAudioAction.instance.dispatch(leAudioVisitor)
            HidDeviceAction.instance.dispatch(hidVisitor)
            HidHostAction.instance.dispatch(hidHostVisitor)

            context.unregisterReceiver(receiver)
            receiver = null
        } catch (e: Throwable) {
            CardLabLogger.errorTagged(TAG,"unregister bluetoothStateListener fail.")
        } finally {
            (scope.coroutineContext[ContinuationInterceptor] as? ExecutorCoroutineDispatcher)?.close()
        }
    }

    /**
     * onDeviceConnected, onDeviceAdded and onBatteryLevelChanged are always called on the scope's
     * single thread. onDeviceDisconnected is called there too, except in the adapter-off path,
     * where it runs on the receiver's thread.
     */
    interface DeviceListener {
        fun onDeviceDisconnected(bluetoothDevice: BluetoothDevice)
        fun onDeviceAdded(bluetoothDevice: BluetoothDevice)
        suspend fun onDeviceConnected(bluetoothDevice: BluetoothDevice)
        fun onBatteryLevelChanged(eventDevice: BluetoothDevice, level: Int)
    }

    companion object {
        private const val TAG = "BluetoothDeviceMonitor"

        /**
         * A single-thread executor keeps listener callbacks in order, with no two running at the
         * same time. The scope has no Job passed in, so one failing coroutine does not stop later
         * launches.
         */
        private fun createScope(): CoroutineScope {
            return CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        }
    }
}
