package app.bluetooth.battery

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.bluetooth.model.BatteryEvent
import app.bluetooth.model.BatteryInfo
import app.bluetooth.model.BluetoothDeviceInfo
import app.bluetooth.model.DeviceCategory
import app.bluetooth.model.DeviceType
import app.vendor.VendorDeviceManager
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.xservicecore.XDevice
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The vendor devices' strategy: AirPods, the vendor's earbuds and its watches report their battery
 * through the vendor services (XService, the companion app com.taltato.smartcenter, the watch app
 * com.taltato.cmf.watch), which VendorDeviceManager binds. A device's first result comes on
 * connectedDeviceFlow; a later level of a device already reported comes on watchStateFlow.
 */
class DeviceBatteryStrategy(private val context: Context) : VendorDeviceManager.CommandListener {
    private val vendor = VendorDeviceManager.getInstance(context)

    private val deviceState = MutableStateFlow<BluetoothDeviceInfo?>(null)
    val connectedDeviceFlow: StateFlow<BluetoothDeviceInfo?> = deviceState.asStateFlow()

    private val watchState = MutableStateFlow<BatteryEvent?>(null)
    val watchStateFlow: StateFlow<BatteryEvent?> = watchState.asStateFlow()

    /** Devices asked for, by address; an address is reported once on connectedDeviceFlow. */
    private val requested = ConcurrentHashMap<String, BluetoothDevice>()
    private val reported = ConcurrentHashMap.newKeySet<String>()

    init {
        vendor.registerListener(this)
        vendor.bind()
    }

    /** A vendor device (by its address prefix) that is not a phone, computer or camera. */
    fun isNothingDevice(device: BluetoothDevice): Boolean = vendor.isVendorDevice(device)

    fun isWatchDevice(device: BluetoothDevice): Boolean = vendor.isVendorSpp(device)

    /** AirPods (with the AirPods switch on) and the vendor's earbuds report through the vendor services. */
    fun connectDevice(device: BluetoothDevice): Boolean = vendor.checkDevice(device, true) || vendor.isVendorGatt(device)

    /** Whether the companion app can show the device. */
    fun isSupportedDevice(device: BluetoothDevice): Boolean = vendor.shouldLaunchVendorApp(device)

    fun requestBatteryInfo(device: BluetoothDevice) {
        requested[device.address] = device
        vendor.handleConnected(device)
    }

    /** Opens the device's page in the companion app. */
    fun openBluetoothDetail(address: String) {
        context.packageManager.getLaunchIntentForPackage(COMPANION_PACKAGE)
            ?.putExtra("device_address", address)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let(context::startActivity)
    }

    fun releaseDevice(device: BluetoothDevice) {
        requested.remove(device.address)
        reported.remove(device.address)
        if (deviceState.value?.address == device.address) {
            deviceState.value = null
        }
    }

    fun destroy() {
        requested.clear()
        reported.clear()
        deviceState.value = null
        watchState.value = null
        vendor.clearAll()
    }

    private fun deviceOf(address: String): BluetoothDevice? = requested[address]
        ?: runCatching { context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address) }.getOrNull()

    /** One level for the device (a watch): a new entry the first time, a level event after. */
    private fun report(device: BluetoothDevice, level: Int) {
        if (reported.add(device.address)) {
            deviceState.value = BatteryInfo(
                device.address, -1, -1, -1, false, false, false, level,
                device = BluetoothDeviceInfo(device.address, device.name, null, DeviceCategory.GENERAL_BLUETOOTH,
                    DeviceType.fromDevice(device), 0, 0L, false, device.bluetoothClass)
            )
        } else {
            watchState.value = BatteryEvent(device, level)
        }
    }

    /** XService: earbuds' sides and case. */
    override fun onDeviceChanged(device: XDevice?, type: Int) {
        val xDevice = device ?: return
        val btDevice = deviceOf(xDevice.address) ?: return
        reported.add(xDevice.address)
        deviceState.value = BatteryInfo(
            xDevice.address, xDevice.leftBattery, xDevice.rightBattery, xDevice.caseBattery, false, false, false, -1,
            device = BluetoothDeviceInfo(xDevice.address, xDevice.name ?: btDevice.name, null, DeviceCategory.FASTPAIR_DEVICE,
                DeviceType.fromDevice(btDevice), 0, 0L, false, btDevice.bluetoothClass)
        )
    }

    override fun onDeviceStatus(device: XDevice?, statusLabel: String?, enabled: Boolean?) = onDeviceChanged(device, 0)

    /** The watch app or the companion app answered (or pushed) a device's "BATTERY" text data. */
    override fun onCommand(action: String?, args: Bundle?, feature: String?) {
        val address = feature ?: return
        val level = args?.getInt("WATCH_BATTERY", -1)?.takeIf { it > -1 }
            ?: action?.filter { it.isDigit() }?.toIntOrNull() ?: return
        CardLabLogger.debugTagged(TAG, "battery of $address: $level")
        report(deviceOf(address) ?: return, level)
    }

    override fun onMessage(title: String?, body: String?) = onCommand(title, null, body)

    companion object {
        private const val TAG = "DeviceBatteryStrategy"
        private const val COMPANION_PACKAGE = "com.taltato.smartcenter"
    }
}
