/*
 * Tracks battery levels of Bluetooth devices through device metadata callbacks. getBatteryInfo
 * returns the level BatteryInfoHelper reads now. The first time an address is asked for, it also
 * registers the shared metadataListener with NothingOsCore on a background coroutine. Battery
 * callbacks from a registered, still-listened device go into batteryFlow. The collector started in
 * init debounces them, re-reads the level and publishes it through deviceState.
 * onDeviceDisconnected and release remove addresses and registrations and unregister the listener.
 */
package app.bluetooth.battery

import kotlinx.coroutines.channels.BufferOverflow
import android.bluetooth.BluetoothDevice
import app.bluetooth.battery2.BatteryInfoHelper
import app.device.NothingOsCore
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import com.taltato.hearthstone.common.CardLabLogger
import compat.BluetoothAdapterCompat.BluetoothMetadataListener
import config.FeatureFlags
import app.bluetooth.model.BatteryInfo
import app.bluetooth.model.TrackedItem
import unnamed.AppDispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Collections

class FastPairDeviceStrategy : IBatteryStrategy {

    companion object {
        private const val TAG = "FastPairDeviceStrategy"

        /**
         * Read on the first call to isBatteryWidgetEnabled and kept for the life of the process,
         * so later flag changes are not seen.
         */
        private val batterySupported: Lazy<Boolean> =
            lazy { isBatteryWidgetSupported() }

        /**
         * Is the battery widget support enabled?
         */
        private fun isBatteryWidgetSupported(): Boolean {
            return FeatureFlags.isEnabled("NTF_BATTERY_WIDGET_SUPPORT")
        }

        /**
         * Is the battery widget support enabled? The feature flag is read
         * once and cached.
         */
        fun isBatteryWidgetEnabled() : Boolean {
            return batterySupported.value
        }
    }

    private val deviceState = MutableStateFlow<TrackedItem?>(null)
    private val deviceStateFlow: StateFlow<TrackedItem?> =
        deviceState.asStateFlow()

    /**
     * Holds devices with a registered listener, and the value is always metadataListener.
     * Iterating a synchronized map needs the map's own lock, which is why the address lookups
     * below hold it.
     */
    private val deviceListenerMap = Collections.synchronizedMap(
        mutableMapOf<BluetoothDevice, BluetoothMetadataListener?>()
    )

    /**
     * Addresses that getBatteryInfo has asked for. A true result from add starts registration, so
     * each address registers once until it is removed.
     */
    private val listeningAddresses = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Keeps only the latest device and drops older ones, so emit never suspends.
     */
    private val batteryFlow = MutableSharedFlow<Any>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private var collectJob: Job? = null

    private val metadataListener = object : BluetoothMetadataListener() {
        override fun onMetadataChanged(device: BluetoothDevice?, key: Int, value: ByteArray?) {
            CardLabLogger.debugTagged(TAG, "onMetadataChanged key: $key, device: $device")
            
            // 1. 基础合法性检查（检查参数是否为空）
            if (device != null && value != null && device.address != null) {
                // 2. 检查是否是电量相关的 Key
                if (BatteryInfoHelper.isBatteryType(key)) {
                    
                    // 3. 检查该设备是否由本 Strategy 管理
                    val isFastPairDevice = synchronized(deviceListenerMap) {
                        // Matches by address string, so a different BluetoothDevice object for the
                        // same device still counts.
                        deviceListenerMap.any { it.key?.address == device.address }
                    }
                    if (isFastPairDevice && listeningAddresses.contains(device.address)) {
                        
                        // 4. 推送更新
                        AppDispatchers.scope().launch {
                            // Launched because the callback cannot suspend. Only the device is
                            // sent, because the collector reads the level again.
                            batteryFlow.emit(device)
                        }
                    } else {
                        // 5. 该设备没在监听列表里，清理掉残留的监听器
                        removeBatteryListener(device)
                    }
                }
            }
        }
    }

    init {
        NothingOsCore.init()
        startCollecting()
    }

    private fun listenToMetadata(bluetoothDevice: BluetoothDevice) {
        try {
            // Unregisters any earlier registration for this address first, so the device is
            // registered at most once.
            removeBatteryListener(bluetoothDevice)
            val address = bluetoothDevice.address
            val result = NothingOsCore.registerListener(
                bluetoothDevice, address, metadataListener
            )
            CardLabLogger.debugTagged(
                TAG,
                "addBatteryChangeListener: $bluetoothDevice, listenerKey: ${bluetoothDevice.address}, result: $result"
            )
            // Reached only when registerListener did not throw. On failure the address stays in
            // listeningAddresses, so getBatteryInfo does not retry until a disconnect or release.
            deviceListenerMap[bluetoothDevice] = metadataListener
        } catch (th: Throwable) {
            CardLabLogger.errorTagged(TAG, "listenToMetadata fail: ${th.message}")
        }
    }


    private fun startCollecting() {
        collectJob = AppDispatchers.scope().launch {
            // If device A emits at 0 ms and B at 400 ms, only B is read again, at about 1400 ms,
            // because debounce passes just the last value after a second of quiet.
            batteryFlow.debounce(1000L).collect(BatteryInfoCollector())
        }
    }

    private fun removeAllBatteryListeners() {
        // An entry is removed only when unregisterListener returns without throwing. Entries with
        // a null listener or a failed unregister stay in the map.
        deviceListenerMap.entries.removeIf { (bluetoothDevice, listener) ->
            CardLabLogger.debugTagged(
                TAG,
                "removeAllBatteryListeners $bluetoothDevice $listener"
            )
            try {
                if (bluetoothDevice != null && listener != null) {
                    NothingOsCore.unregisterListener(bluetoothDevice, bluetoothDevice.address)
                    CardLabLogger.debugTagged(TAG, "removeAllBatteryListeners onSuccess")
                    true
                } else {
                    false
                }
            } catch (th: Throwable) {
                CardLabLogger.debugTagged(
                    TAG,
                    "removeAllBatteryListeners onFailure ${th.message}"
                )
                false
            }
        }
    }

    private fun removeBatteryListener(device: BluetoothDevice): Boolean {
        val oldDeviceInMap = synchronized(deviceListenerMap) {
            deviceListenerMap.filter { it.key?.address == device.address }
        }
        
        // Returns false when no device with this address is registered. Otherwise the first match
        // is unregistered and removed.
        val oldDevice = oldDeviceInMap.keys.firstOrNull() ?: return false

        return try {
            val result = NothingOsCore.unregisterListener(oldDevice, oldDevice.address)
            CardLabLogger.debugTagged(
                TAG, "removeBatteryListener " +
                        "oldDevice: $oldDevice, " +
                        "listenerKey: ${device.address}, " +
                        "result: $result"
            )
            deviceListenerMap.remove(oldDevice)
            true
        } catch (th: Throwable) {
            CardLabLogger.errorTagged(
                TAG, "removeBatteryListener ${device.address} " +
                        "fail: ${th.message}"
            )
            false
        }
    }

    override fun getBatteryInfo(device: BluetoothDevice): BatteryInfo? {
        CardLabLogger.debugTagged(TAG, "getBatteryInfo device: $device")
        
        // 启动后台监听（如果是第一次获取）
        if (listeningAddresses.add(device.address)) {
            // Registration runs in the background, so this call returns the current level without
            // waiting for it.
            AppDispatchers.scope().launch {
                listenToMetadata(device)
            }
        }

        // 直接使用 BatteryInfoHelper 获取最新数据
        return BatteryInfoHelper(device).batteryInfo
    }

    fun getDeviceStateFlow(): StateFlow<TrackedItem?> {
        return deviceStateFlow
    }

    override fun release() {
        // Cleared first, so callbacks that arrive during teardown fail the listeningAddresses
        // check and take the removal path.
        listeningAddresses.clear()
        removeAllBatteryListeners()
        // The collector is not restarted, so deviceState gets no further updates from this
        // instance.
        collectJob?.cancel()
        deviceState.value = null
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        val removed = listeningAddresses.remove(device.address)
        if (removed) {
            removeBatteryListener(device)
        }

        // The tracked state is cleared when it is null or belongs to this device. State for a
        // different device is kept.
        deviceState.value?.let { trackedItem ->
            val trackedItemDeviceAddress = trackedItem.getDeviceAddress()
            if(trackedItemDeviceAddress != device.address) {
                return
            }
        }
        deviceState.value = null
    }

    private inner class BatteryInfoCollector : FlowCollector<Any> {
        override suspend fun emit(value: Any) {
            // The cast holds because the only emit into batteryFlow sends a BluetoothDevice.
            val device = value as BluetoothDevice
            val batteryInfo = BatteryInfoHelper(device).batteryInfo
            // A null reading leaves the previous state in place, and the BatteryInfo itself is
            // stored as the tracked item.
            if (batteryInfo != null) {
                CardLabLogger.debugTagged(TAG, "onMetadataChanged getBatteryInfo: $batteryInfo, device: ${device}")
                deviceState.emit(batteryInfo)
            }
        }
    }
}
