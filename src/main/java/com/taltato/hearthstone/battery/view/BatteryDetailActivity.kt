/*
 * Opens the settings screen that fits the battery device address given in the intent, then closes
 * itself. onCreate reads device_address, and for a non-empty value openDeviceSettings picks a
 * target in a fixed order. The literal phone_address goes to the phone's power usage screen.
 * Addresses for which isNothingReadyFor is true try the watch app, and connected ones try
 * releaseStrategyDevice. Everything else, and either of those two when it throws, goes to the
 * Bluetooth device detail screen in Settings. Each handled address then logs a widget click.
 */
package com.taltato.hearthstone.battery.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.bluetooth.monitor.NtBatteryManager
import app.device2.BatteryWidget
import com.taltato.hearthstone.common.CardLabLogger

/**
 * Handles battery device detail navigation and settings
 */
class BatteryDetailActivity : AppCompatActivity() {

    /**
     * The manager instance is fetched only on first use.
     */
    private val bluetoothManager by lazy { createBluetoothManager(this) }

    private fun isConnected(address: String): Boolean {
        return bluetoothManager.isConnectedSupported(address)
    }

    /**
     * The order decides overlaps: a device that is both bonded and connected takes the watch app
     * branch, and the phone string never reaches the Bluetooth calls.
     */
    private fun openDeviceSettings(address: String) {
        when {
            isPhoneAddress(address) -> openPowerUsageSummary()
            isBonded(address) -> {
                // Only a thrown exception triggers the fallback; any return value of the call is
                // ignored.
                if (!runCatching { bluetoothManager.openWatchApp(this) }.isSuccess) {
                    openBluetoothDetail(address)
                }
            }

            isConnected(address) -> {
                if (!runCatching { bluetoothManager.releaseStrategyDevice(address) }.isSuccess) {
                    openBluetoothDetail(address)
                }
            }

            else -> openBluetoothDetail(address)
        }
        // The click is logged whichever branch ran, including a fallback.
        reportWidgetName(address)
    }

    private fun openPowerUsageSummary() {
        Intent().apply {
            `package` = "com.android.settings"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            action = Intent.ACTION_POWER_USAGE_SUMMARY
            startActivitySafely(this@BatteryDetailActivity, this)
        }
    }

    private fun openBluetoothDetail(address: String) {
        Intent().apply {
            `package` = "com.android.settings"
            putExtra("device_address", address)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            action = "com.android.settings.BLUETOOTH_DEVICE_DETAIL_SETTINGS"
            startActivitySafely(this@BatteryDetailActivity, this)
        }
    }

    private fun isBonded(address: String): Boolean {
        return bluetoothManager.isNothingReadyFor(address)
    }

    private fun isPhoneAddress(address: String): Boolean {
        return address == "phone_address"
    }

    /**
     * A failed start, such as no activity matching the intent, is logged rather than thrown, so
     * onCreate still reaches finish.
     */
    private fun startActivitySafely(context: Context, intent: Intent) {
        runCatching {
            context.startActivity(intent)
        }.onFailure { ex ->
            CardLabLogger.errorTagged(
                TAG, "startActivity fail: ${ex.message}"
            )
        }
    }

    private fun reportWidgetName(address: String) {
        // A missing widget_id extra is logged as -1.
        val id = intent.getIntExtra("widget_id", -1)
        // A device that is unknown, not supported or has no name falls back to Uncategorized; for
        // example, an address findDevice cannot resolve gives null and then Uncategorized.
        val widgetType = when {
            isPhoneAddress(address) -> "phone"
            else -> bluetoothManager.findDevice(address)
                ?.takeIf {
                    bluetoothManager.isSupportedByStrategy(it) || bluetoothManager.isWatchDevice(it)
                }
                ?.name ?: UNCATEGORIZED
        }
        BatteryWidget.logWidgetClick(id, widgetType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CardLabLogger.debugTagged(
            TAG,
            "device_address:  ${intent.getStringExtra("device_address")}"
        )
        intent.getStringExtra("device_address")?.let { address ->
            if (address.isNotEmpty()) {
                openDeviceSettings(address)
            }
        }
        // The activity always finishes, even when the address is null or empty and nothing was
        // opened.
        finish()
    }

    companion object {
        private const val TAG = "BatteryDetailActivity"
        private const val UNCATEGORIZED = "Uncategorized"
    }
    private fun createBluetoothManager(activity: BatteryDetailActivity): NtBatteryManager = NtBatteryManager.getInstance(activity)
}
