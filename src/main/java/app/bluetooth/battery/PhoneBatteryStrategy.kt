/*
 * Tracks the phone's own battery as a TrackedItem and publishes it through batteryFlow. The first
 * getBatteryInfo call registers batteryReceiver, and its battery and power-save broadcasts rebuild
 * the item. publishInfo stores each item in currentInfo and emits it on a coroutine, cancelling
 * any emission still pending. getBatteryInfo returns the cached item, or reads the capacity
 * directly when nothing has been published yet. dispose clears the flow and unregisters the
 * receiver, and the next getBatteryInfo call then registers it again.
 */
package app.bluetooth.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import app.bluetooth.model.BluetoothDeviceInfo
import app.bluetooth.model.DeviceCategory
import app.bluetooth.model.TrackedItem
import unnamed.AppDispatchers
import app.device2.DeviceIcons
import com.taltato.hearthstone.common.CardLabLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhoneBatteryStrategy(private val context: Context) {
    private fun isPowerSaveMode(): Boolean = powerManager.isPowerSaveMode
    private var currentInfo: TrackedItem? = null
    private var infoJob: Job? = null

    fun getBatteryInfo(address: String): TrackedItem? {
        CardLabLogger.debugTagged("PhoneStrategy", "getBatteryInfo")
        // compareAndSet lets only one caller register the receiver until dispose resets the flag.
        if (registered.compareAndSet(false, true)) {
            registerBatteryReceiver(context)
        }
        // Any exception while reading the capacity or building the item makes this return null.
        return runCatching {
            currentInfo ?: run {
                val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                TrackedItem("phone_address", level, charging, isPowerSaveMode(), phoneDeviceInfo)
                    .also { publishInfo(it) }
            }
        }.getOrNull()
    }

    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var charging = false
    private val registered = AtomicBoolean(false)
    /**
     * Stays -1 until the first battery-changed broadcast arrives, so a power-save broadcast before
     * then publishes -1.
     */
    private var level = -1
    private val phoneDeviceInfo = BluetoothDeviceInfo(
        "phone_address",
        DeviceIcons.deviceBrandName,
        null,
        DeviceCategory.PHONE,
        null,
        1,
        0L,
        true
    )

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                // Converts the raw level to a percentage: level 45 with scale 50 gives 90. A
                // missing level counts as 0, and a missing scale counts as 100.
                level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / intent.getIntExtra(
                    BatteryManager.EXTRA_SCALE, 100
                )).toInt()
                // Any nonzero plug type counts as charging.
                charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0

                CardLabLogger.debugTagged("PhoneStrategy", "level: $level, isCharging: $charging")
                publishInfo(TrackedItem("phone_address", level, charging, isPowerSaveMode(), phoneDeviceInfo))
            } else if (intent?.action == "android.os.action.POWER_SAVE_MODE_CHANGED") {
                CardLabLogger.debugTagged("PhoneStrategy", "isPowerSave: ${isPowerSaveMode()}")
                // Charging is reported only while power saving is off
                publishInfo(
                    TrackedItem(
                        "phone_address",
                        level,
                        charging && !isPowerSaveMode(),
                        isPowerSaveMode(),
                        phoneDeviceInfo
                    )
                )
            }
        }
    }

    private val batteryState = MutableStateFlow<TrackedItem?>(null)
    val batteryFlow = batteryState.asStateFlow()

    fun dispose() {
        batteryState.value = null
        // compareAndSet makes unregistering run only once per registration. Resetting the flag
        // lets a later getBatteryInfo register again.
        if (registered.compareAndSet(true, false)) {
            runCatching { context.unregisterReceiver(batteryReceiver) }
        }
    }

    private fun publishInfo(info: TrackedItem) {
        // If the previous job has not run yet, cancelling it means only the newest item reaches
        // currentInfo and the flow.
        infoJob?.cancel()
        infoJob = AppDispatchers.io.launch {
            // currentInfo is set inside the coroutine, so a getBatteryInfo call made before the
            // coroutine runs still finds null and reads the capacity again.
            currentInfo = info
            batteryState.emit(info)
        }
    }

    private fun registerBatteryReceiver(context: Context) {
        runCatching {
            context.registerReceiver(
                batteryReceiver, IntentFilter().apply {
                    addAction(Intent.ACTION_BATTERY_CHANGED)
                    addAction("android.os.action.POWER_SAVE_MODE_CHANGED")
                })
        }
    }
}
