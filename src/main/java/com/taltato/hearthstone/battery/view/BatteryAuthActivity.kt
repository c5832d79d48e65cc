/*
 * Gets the BLUETOOTH_CONNECT permission and then closes itself. Each onResume checks the
 * permission, and the activity finishes at once if it is already granted. Otherwise it either
 * starts the system permission request, whose result is stored through
 * NtBatteryManager.setStateFlag before finishing, or, when the platform says a rationale should be
 * shown, opens a dialog that leads to this app's page in Settings. Dismissing that dialog also
 * finishes the activity, so every path ends with finish.
 */
package com.taltato.hearthstone.battery.view

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.bluetooth.monitor.NtBatteryManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger

class BatteryAuthActivity : AppCompatActivity() {

    private var rationaleDialog: AlertDialog? = null

    /**
     * Launchers are registered as property initializers so they exist before the activity starts,
     * which the Activity Result API requires. A missing map entry, as when the request is
     * cancelled, counts as not granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        val granted = result[Manifest.permission.BLUETOOTH_CONNECT] == true

        NtBatteryManager.getInstance(this).setStateFlag(granted)
        finish()
    }

    /**
     * The result is ignored, because the activity finishes right after launching Settings.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
    }


    private fun checkPermission() {
        if (hasBluetoothConnectPermission()) {
            finish()
        } else {
            requestBluetoothPermission()
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * The dismiss listener means leaving the dialog in any way also closes the activity.
     */
    private fun createRationaleDialog() = AlertDialog.Builder(this).also {
        it.setTitle(com.taltato.hearthstone.R.string.battery_dialog_setting_title)
        it.setMessage(com.taltato.hearthstone.R.string.battery_dialog_setting_msg)
        it.setOnDismissListener {
            finish()
        }
        it.setPositiveButton(
            com.taltato.hearthstone.R.string.quick_look_widget_calendar_setting_btn_submit
        ) { _, _ ->
            try {
                val settingsIntent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                )
                settingsIntent.data =
                    Uri.parse("package:$packageName")
                // NEW_TASK opens Settings in its own task, so it does not depend on this activity,
                // which finishes right after.
                settingsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                settingsLauncher.launch(settingsIntent)
                finish()
            } catch (throwable: Throwable) {
                CardLabLogger.error("Start to settings error: $throwable")
            }
        }
    }.create()

    /**
     * Dismissing a dialog that is still showing before destruction stops its window from outliving
     * the activity, and clearing the field drops the reference.
     */
    private fun dismissRationaleDialog() {
        rationaleDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        rationaleDialog = null
    }

    private fun showRationaleDialog() {
        // The dialog is built once and reused, so repeated onResume calls do not stack several
        // dialogs.
        if (rationaleDialog == null) {
            rationaleDialog = createRationaleDialog().also {
                it.setCanceledOnTouchOutside(false)
            }
        }
        rationaleDialog?.show()
    }

    private fun shouldShowPermissionRationale(): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    }

    private fun requestBluetoothPermission() {
        val showRationale = shouldShowPermissionRationale()
        CardLabLogger.debugTagged("BatteryAuthActivity", "showRationale: $showRationale")
        if (showRationale) {
            showRationaleDialog()
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
        }
    }

    override fun onDestroy() {
        dismissRationaleDialog()
        super.onDestroy()
    }

    /**
     * Checking in onResume rather than onCreate runs the check again each time the activity comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    companion object
}
