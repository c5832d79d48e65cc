/*
 * Hosts a settings screen with a calendar switch and a weather switch for QuickLook widgets. Each
 * change is reported for the widget id in the launching intent. Turning a switch off clears stored
 * data. notifyDataChanged then tells observers of the switch settings URI to reload. The calendar
 * switch needs READ_CALENDAR: the fragment requests it when the screen opens and asks again when
 * the switch is turned on without it. It can also fall back to a dialog that opens the app's
 * system settings, whose result re-syncs the switch with the real permission state.
 */
package com.taltato.hearthstone.quicklook

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.store.QuickLookEventTracker
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.BaseActivity
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.hearthstone.quicklook.shared.QuickLookSharedProvider
import com.taltato.ui.support.NtSwitchPreferenceCompat
import app.calendar.CalendarManager
import weather.WeatherManager

class QuickLookSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyNightModeSystemUi()
        setContentView(R.layout.ql_settings_activity)
        setupTitle()
        // On recreation the fragment manager restores the fragment itself; replacing it here again
        // would throw that restored instance away.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupTitle() {
        val titleView = findViewById<TextView>(R.id.setting_title)
        TitleTypefaceHelper.applyTitleStyle(titleView)
        titleView.text = TitleTypefaceHelper.toDisplayText(titleView.text.toString())
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        private var permissionDialog: AlertDialog? = null
        private var calendarPreference: NtSwitchPreferenceCompat? = null

        /**
         * Both launchers are property initializers because AndroidX requires
         * registerForActivityResult before the fragment is started; registering later throws
         * IllegalStateException.
         */
        private val permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted -> onPermissionResult(isGranted) }

        private val settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onSettingsResult(it) }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.quick_look_root_preferences, rootKey)

            calendarPreference = findPreference<NtSwitchPreferenceCompat>(
                "calendar"
            )
            val weatherPreference = findPreference<NtSwitchPreferenceCompat>(
                "weather"
            )

            if (!hasCalendarPermission()) {
                permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
            }

            // Reports the stored state of both switches on open. In every call, card type 0 is the
            // calendar switch and 1 is the weather switch.
            updateCardVisibility(calendarPreference?.isChecked == true, 0)
            updateCardVisibility(weatherPreference?.isChecked == true, 1)
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            // Assumes every preference on this screen is an NtSwitchPreferenceCompat; any other
            // type would throw ClassCastException. Returning true marks every click as handled.
            val ntPref = preference as NtSwitchPreferenceCompat

            when (ntPref.key) {
                "calendar" -> {
                    onCalendarPrefChanged(ntPref)
                }
                "weather" -> {
                    onWeatherPrefChanged(ntPref)
                }
            }

            return true
        }

        private fun onSettingsResult(result: ActivityResult?) {
            // The settings screen returns no grant result, so the permission is re-read and the
            // switch is forced to match it: granted turns it on, missing turns it off.
            val isGranted = hasCalendarPermission()
            calendarPreference?.isChecked = isGranted
            updateCardVisibility(isGranted, 0)
            notifyDataChanged()
        }

        private fun onDialogCancel(dialog: DialogInterface?) {
            // Leaving the dialog without visiting settings means no permission was gained, so the
            // switch is reverted off; the cancel button does the same.
            calendarPreference?.isChecked = false
        }

        private fun onDialogNegative(dialog: DialogInterface?, which: Int) {
            calendarPreference?.isChecked = false
        }

        private fun openAppSettings(dialog: DialogInterface?, which: Int) {
            try {
                settingsLauncher.launch(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Points the details screen at this app's package, and the outcome returns
                        // through settingsLauncher.
                        data = Uri.parse("package:${context?.packageName}")
                    }
                )
            } catch (error: Throwable) {
                // A failure to start the screen is only logged, and the switch keeps its current
                // state.
                CardLabLogger.error("Start to settings error: $error")
            }
        }

        private fun hasCalendarPermission() =
            context?.let {
                ContextCompat.checkSelfPermission(
                    it, Manifest.permission.READ_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
            } ?: false

        /**
         * With no observer passed, no registered observer of the switch settings URI is excluded
         * from the notification.
         */
        private fun notifyDataChanged() {
            // Notify provider data changed
            context?.contentResolver?.notifyChange(
                QuickLookSharedProvider.getSwitchSettingsUri(),
                null,
                32768
            )
        }

        private fun onCalendarPrefChanged(pref: NtSwitchPreferenceCompat) {
            context?.let {
                // With permission, both on and off are reported and published. Without it, turning
                // on asks for permission, and turning off publishes nothing but still clears the
                // caches below.
                if (hasCalendarPermission()) {
                    CardLabLogger.debug("We have permission of reading calendar!!")
                    updateCardVisibility(pref.isChecked, 0)
                    notifyDataChanged()
                } else if (pref.isChecked) {
                    requestCalendarPermission()
                }
                // Turning the calendar off clears stored weather as well as calendar events.
                if (!pref.isChecked) {
                    // Clear all calendar cache
                    CalendarManager.get(it).clearEventCache()
                    // Clear all weather cache
                    WeatherManager.get(it).clearStoredWeather()
                }
            }
        }

        private fun onWeatherPrefChanged(pref: NtSwitchPreferenceCompat) {
            // The weather cache is only cleared while the fragment has an activity; reporting and
            // notification happen either way.
            if (!pref.isChecked) {
                // Clear all weather cache
                activity?.let { WeatherManager.get(it).clearStoredWeather() }
            }
            updateCardVisibility(pref.isChecked, 1)
            notifyDataChanged()
        }

        private fun onPermissionResult(isGranted: Boolean) {
            // A grant keeps the user's switch as it is; only a denial turns it off.
            if (isGranted) {
                CardLabLogger.debug("Permission Granted!!")
            } else {
                calendarPreference?.isChecked = false
            }
            // The widget id is -1 when the extra is missing, and it is still passed to the
            // tracker.
            activity?.intent?.getIntExtra("widget_id", -1)?.let {
                QuickLookEventTracker.trackCalendarPermission(it, isGranted)
            }
            updateCardVisibility(calendarPreference?.isChecked == true, 0)
            // 申请完权限后通知数据变更
            notifyDataChanged()
        }

        private fun requestCalendarPermission() {
            activity?.let {
                // This is true after an earlier denial that the system will still prompt for, so
                // the system prompt is reused. It is false before any request or after a permanent
                // denial, when only the settings dialog can help.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        it, Manifest.permission.READ_CALENDAR
                    )
                ) {
                    permissionLauncher.launch(
                        Manifest.permission.READ_CALENDAR
                    )
                } else {
                    // Built once and reused. Touching outside does not dismiss it, so the user
                    // must choose cancel or settings, or back out, which counts as cancel.
                    if (permissionDialog == null) {
                        permissionDialog = createPermissionDialog()
                        permissionDialog?.setCanceledOnTouchOutside(false)
                    }
                    permissionDialog?.show()
                }
            }
        }

        private fun createPermissionDialog(): AlertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.quick_look_widget_calendar_setting_title)
            .setMessage(R.string.quick_look_widget_calendar_setting_msg)
            .setOnCancelListener { onDialogCancel(it) }
            .setNegativeButton(android.R.string.cancel) { d, i -> onDialogNegative(d, i) }
            .setPositiveButton(R.string.quick_look_widget_calendar_setting_btn_submit) { d, i -> openAppSettings(d, i) }
            .create()

        override fun onDestroy() {
            // Dismissing here keeps the dialog window from outliving the fragment and its
            // activity.
            permissionDialog?.dismiss()
            permissionDialog = null
            super.onDestroy()
        }

        private fun updateCardVisibility(isEnable: Boolean, cardType: Int) {
            activity?.let {
                // Null when the activity has no intent, and then the elvis return skips tracking,
                // as does a missing extra giving -1. This method only passes the choice to the
                // tracker.
                val widgetId = it.intent?.getIntExtra("widget_id", -1)
                if (widgetId != -1) {
                    QuickLookEventTracker.trackCardSwitch(widgetId ?: return@let, isEnable, cardType)
                }
            }
        }
    }

    companion object {
    }
}
