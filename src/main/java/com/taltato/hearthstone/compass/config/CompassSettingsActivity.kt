/*
 * Runs the settings screen for one compass widget and records whether the device's location
 * settings meet the widget's needs. The activity reads the widget id from its launch intent, hosts
 * the preference fragment, and receives the result of a location-settings resolution dialog under
 * request code 1001. On creation, the fragment runs a gate chain in order: foreground location
 * permission, then background permission, then a Play services location-settings check. Each
 * failed step leads to a dialog, a permission request or the app details screen, and returning
 * from some of these re-enters the chain. Preference changes are dispatched through
 * ListenerRegistry, and each change that differs from the last value seen is tracked on an IO
 * coroutine.
 */
package com.taltato.hearthstone.compass.config

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.broadcast.ListenerRegistry
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.BaseActivity
import com.taltato.hearthstone.common.TitleTypefaceHelper
import kotlinx.coroutines.launch
import widget.settings.NtWidgetLog
import compass.settings.CompassSettingRepo
import compass.CompassEventTrack
import unnamed.AppDispatchers

class CompassSettingsActivity : BaseActivity() {
    /**
     * -1 means the launch intent carried no id; the value is still handed to the fragment and
     * later to event tracking.
     */
    private var widgetId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyNightModeSystemUi()
        setContentView(R.layout.activity_compass_settings)
        widgetId = intent.getIntExtra(
            "widget_id",
            -1,
        )
        // A missing id is only logged; the screen still opens, and the fragment receives -1.
        if (widgetId == -1)
            NtWidgetLog.instance.error("Can not found the widgetId from the given intent.")

        setupTitle()
        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again would discard that instance and its state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.settings,
                    CompassSettingsFragment().apply {
                        arguments = Bundle().apply {
                            putInt("widget_id", widgetId)
                        }
                    },
                ).commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Restyles the layout's title view and replaces its text with the helper's display form of
     * that same text.
     */
    private fun setupTitle() {
        val titleView: TextView = findViewById(R.id.setting_title)
        TitleTypefaceHelper.applyTitleStyle(titleView)
        titleView.text = TitleTypefaceHelper.toDisplayText(titleView.text.toString())
    }

    /**
     * The fragment starts the resolution dialog with this activity as host, so the result arrives
     * here rather than in the fragment. RESULT_OK is stored as true, and every other code,
     * including a cancel, is stored as false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        NtWidgetLog.instance.info("CheckGoogleLocSettings onActivityResult")
        if (requestCode == 1001) {
            NtWidgetLog.instance.info("CheckGoogleLocSettings onActivityResult code = $resultCode")
            val isGranted = resultCode == Activity.RESULT_OK
            setLocationSetting(this, isGranted)
        }
    }

    private fun setLocationSetting(context: Context, result: Boolean) {
        // The write runs in the activity's lifecycleScope, so it is cancelled if the activity is
        // destroyed before it finishes.
        lifecycleScope.launch {
            CompassSettingRepo.setGoogleLocationSetting(context, result)
        }
    }

    companion object

    class CompassSettingsFragment : PreferenceFragmentCompat() {
        /**
         * These hold the last values seen and stay null until onCreatePreferences loads them. The
         * change handlers compare against them so an unchanged value is not tracked twice.
         */
        private var hapticFeedback: Boolean? = null
        private var altitudeUnits: String? = null
        private var widgetId = -1
        /**
         * Each dialog is built once, reused on every show, and dismissed and cleared in onDestroy.
         */
        private var settingsDialog: AlertDialog? = null
        private var permissionDialog: AlertDialog? = null

        /**
         * The launchers are registered as property initializers, during construction, which comes
         * before the fragment is created, as registerForActivityResult requires.
         */
        private val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                onPermissionsResult(it)
            }

        private val backgroundPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                onBackgroundPermissionResult(it)
            }

        /**
         * The returned result code is ignored, and the flow jumps straight to the settings check
         * without checking the permissions again.
         */
        private val settingsLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { checkLocationSettings() }

        override fun onCreatePreferences(
            savedInstanceState: Bundle?,
            rootKey: String?
        ) {
            setPreferencesFromResource(R.xml.compass_root_preferences, rootKey)

            // The defaults only seed the tracking baseline when a key has never been stored: true
            // for haptics and "ft" for units.
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            hapticFeedback = prefs.getBoolean("compass_haptic_feedback", true)
            altitudeUnits = prefs.getString("compass_altitude_units", "ft")
            // Bundle.getInt returns 0 for a missing key when arguments exist, so -1 results only
            // when there are no arguments at all.
            widgetId = arguments?.getInt("widget_id")
                ?: -1

            setupAltitudeUnits()
            setupHapticFeedback()
            // The permission chain starts on every creation of the preferences, including after
            // recreation.
            checkLocationPermission()
        }

        private fun setupHapticFeedback() {
            val pref: Preference? = findPreference("compass_haptic_feedback")
            if (pref != null) {
                pref.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { preference, newValue ->
                        return@OnPreferenceChangeListener hapticFeedbackChanged(preference, newValue)
                    }
            }
        }

        private fun hapticFeedbackChanged(
            preference: Preference,
            newValue: Any
        ): Boolean {
            // The listener runs before the preference saves the new value, so receivers of this
            // dispatch see the value before it is stored.
            ListenerRegistry.instance.dispatch("compass_haptic_feedback", newValue)

            // newValue is cast to Boolean, so this assumes a two-state preference. For example,
            // with a baseline of true, switching off tracks boolToInt(false) and sets the baseline
            // to false; switching back on tracks again.
            AppDispatchers.io().launch {
                if (hapticFeedback != newValue)
                    CompassEventTrack.instance.trackCompassHapticFeedback(
                        widgetId,
                        CompassEventTrack.instance.boolToInt(newValue as Boolean),
                    )

                hapticFeedback = newValue as Boolean
            }
            // Returning true lets the preference save the new value.
            return true
        }

        private fun setupAltitudeUnits() {
            val pref: ListPreference? = findPreference("compass_altitude_units")
            if (pref != null) {
                // Relies on the stored value being one of the list's entry values, so its index is
                // found and the matching label becomes the summary.
                val selectedValueIndex = pref.findIndexOfValue(pref.value)
                pref.summary = pref.entries[selectedValueIndex]

                pref.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { preference, newValue ->
                        return@OnPreferenceChangeListener altitudeUnitsChanged(preference, newValue)
                    }
            }
        }

        private fun altitudeUnitsChanged(
            preference: Preference,
            newValue: Any
        ): Boolean {
            // The summary is set by hand rather than through a summary provider, so each change
            // must update it here.
            val pref = (preference as ListPreference)
            val valueStr = newValue as String
            val selectedValueIndex = pref.findIndexOfValue(valueStr)
            pref.summary = pref.entries[selectedValueIndex]

            ListenerRegistry.instance.dispatch("compass_altitude_units", newValue)
            AppDispatchers.io().launch {
                if (altitudeUnits != valueStr)
                    CompassEventTrack.instance.trackCompassAltitudeSetting(widgetId, valueStr)

                altitudeUnits = valueStr
            }

            return true
        }

        /**
         * The steps are ordered: foreground permission first, then background permission, then
         * device settings. Any step that is missing stops the chain and shows UI.
         */
        private fun checkLocationPermission() {
            val hasLocationPermission = hasLocationPermission()
            NtWidgetLog.instance.info("Compass Widget has location permission: $hasLocationPermission")
            if (!hasLocationPermission) {
                handleMissingPermission()
                return
            }

            val hasBackgroundPermission = hasBackgroundPermission()
            if (!hasBackgroundPermission) {
                // With foreground permission present but background missing, the user is sent
                // toward the app details screen instead of getting a runtime request here.
                showSettingsDialog()
                return
            }

            checkLocationSettings()
        }

        /**
         * There is only a positive button; tapping outside is disabled, but the back key can still
         * cancel the dialog.
         */
        private fun buildSettingsDialog(): AlertDialog {
            return AlertDialog
                .Builder(activity)
                .setTitle(R.string.compass_dialog_setting_title)
                .setMessage(R.string.compass_dialog_setting_msg)
                .setPositiveButton(R.string.quick_look_widget_calendar_setting_btn_submit) { _, _ ->
                    openAppSettings()
                }.create()
        }

        private fun openAppSettings() {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The URI names this app's package, so the details page for this app opens. Any
                // Throwable from launching is caught and only logged.
                intent.data = Uri.parse("package:${context?.packageName}")
                settingsLauncher.launch(intent)
            } catch (t: Throwable) {
                AppLogger.error("Start to settings error: $t")
            }
        }

        /**
         * OK starts the runtime request. Cancel only closes the dialog, and the chain stays
         * stopped until the fragment is created again.
         */
        private fun buildPermissionDialog(): AlertDialog {
            return AlertDialog
                .Builder(activity)
                .setTitle(R.string.compass_dialog_setting_title)
                .setMessage(R.string.compass_permission_dialog_text)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    requestLocationPermissions()
                }.setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
        }

        private fun showSettingsDialog() {
            if (settingsDialog == null) {
                settingsDialog = buildSettingsDialog().apply {
                    setCanceledOnTouchOutside(false)
                }
            }
            settingsDialog?.apply {
                show()
            }
        }

        private fun showPermissionDialog() {
            if (permissionDialog == null) {
                permissionDialog = buildPermissionDialog().apply {
                    setCanceledOnTouchOutside(false)
                }
            }
            permissionDialog?.apply {
                show()
            }
        }

        /**
         * A rationale flag means an earlier denial that can still be asked again; that case goes
         * to the settings dialog. Otherwise, for example on the first run when both flags are
         * false, the asking dialog is shown.
         */
        private fun handleMissingPermission() {
            val activity = activity ?: return
            if (shouldShowRationale(activity)) {
                showSettingsDialog()
            } else {
                showPermissionDialog()
            }
        }

        private fun requestLocationPermissions() {
            // Both permissions are requested together so the user can pick approximate or precise;
            // either one passes hasLocationPermission.
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ),
            )
        }

        private fun onPermissionsResult(result: Map<String, Boolean>) {
            // A missing key counts as denied. For example, granting only approximate gives coarse
            // true and fine false, which still proceeds.
            val isCoarseGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
            val isFineGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            if (isCoarseGranted || isFineGranted) {
                NtWidgetLog.instance.info("Compass Widget get Location permission!! Request background permission.")
                // If background permission is already held, this branch ends without starting the
                // settings check.
                if (!hasBackgroundPermission()) {
                    backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            } else {
                // Denied with no rationale due means the system will not prompt again, so the
                // user is sent to app settings instead.
                val activity = activity ?: return
                if (!shouldShowRationale(activity)) {
                    showSettingsDialog()
                }
            }
        }

        private fun onBackgroundPermissionResult(result: Boolean) {
            // A denial ends the chain silently; a grant continues to the settings check.
            if (!result) return
            checkLocationSettings()
        }

        private fun hasLocationPermission(): Boolean {
            // A detached fragment counts as not granted; the null check keeps requireContext from
            // throwing.
            if (context != null) {
                return ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) ==
                    PackageManager.PERMISSION_GRANTED
            }
            return false
        }

        /**
         * As with foreground permission, a detached fragment yields false.
         */
        private fun hasBackgroundPermission(): Boolean = context != null &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) ==
            PackageManager.PERMISSION_GRANTED

        private fun checkLocationSettings() {
            val activity = activity ?: return
            // Play services checks whether the current device settings can serve the request
            // described below. The task's listeners run on the main thread and capture this
            // activity.
            val client = LocationServices.getSettingsClient(activity.applicationContext)
            // Location request with a 30 second interval
            val locationRequest =
                LocationRequest
                    .Builder(30000L)
                    .build()
            val locationSettingsRequest =
                LocationSettingsRequest
                    .Builder()
                    .addLocationRequest(locationRequest)
                    .build()

            val task = client.checkLocationSettings(locationSettingsRequest)
            task
                .addOnSuccessListener {
                    onSettingsSuccess(activity)
                }.addOnFailureListener { e ->
                    onSettingsFailure(activity, e)
                }
        }

        private fun onSettingsSuccess(activity: FragmentActivity) {
            NtWidgetLog.instance.info("Compass Widget CheckGoogleLocSettings success.")
            saveLocationResult(activity, true)
        }

        /**
         * Only an ApiException is handled. Any other exception saves nothing, and so does
         * RESOLUTION_REQUIRED without a resolvable exception. Every other status code saves false.
         */
        private fun onSettingsFailure(
            activity: FragmentActivity,
            e: Exception
        ) {
            if (e is ApiException) {
                when (e.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        NtWidgetLog.instance.info("Compass Widget CheckGoogleLocSettings RESOLUTION_REQUIRED.")
                        // Passing the activity and 1001 sends the user's answer to the activity's
                        // onActivityResult, which matches that code.
                        if (e is ResolvableApiException) {
                            // Show the dialog by calling startResolutionForResult()
                            // and check the result in onActivityResult().
                            e.startResolutionForResult(
                                activity,
                                1001,
                            )
                        }
                    }

                    else -> {
                        NtWidgetLog.instance.info("Compass Widget CheckGoogleLocSettings failed.")
                        saveLocationResult(activity, false)
                    }
                }
            }
        }

        override fun onDestroy() {
            // Dismissing before super.onDestroy keeps the dialog windows from outliving the
            // fragment, and clearing the fields lets a later creation rebuild them.
            settingsDialog?.dismiss()
            settingsDialog = null
            permissionDialog?.dismiss()
            permissionDialog = null
            super.onDestroy()
        }

        private fun saveLocationResult(context: Context, result: Boolean) {
            // Unlike the activity's version, this write is scoped to the fragment's lifecycle and
            // is cancelled if the fragment is destroyed first.
            lifecycleScope.launch {
                CompassSettingRepo.setGoogleLocationSetting(context, result)
            }
        }

        private fun shouldShowRationale(activity: FragmentActivity): Boolean {
            val showCoarseRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            val showFineRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            // True if the system would show a rationale for either of the two location
            // permissions.
            return showCoarseRationale || showFineRationale
        }
    }
}
