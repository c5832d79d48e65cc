/*
 * Shows the pedometer settings screen and keeps the "track activities" category and a stored
 * tracking value in step with whether activity recognition permission is granted. On creation it
 * reads the stored value once. If the permission is missing, it requests it, and the result
 * handler updates visibility, stores the negation of the grant and reports it for the launching
 * widget id. The category's go-to-settings link opens the app's system details page, and the
 * permission is re-read when that page returns. onStart repeats the check each time the fragment
 * starts.
 */
package com.taltato.hearthstone.pedometer

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import app.cardbind.CardWidgetManager
import app.pedometer.tracking.ActivityPermissionHelper
import app.pedometer.tracking.PedometerEvents
import app.shell.PedometerPreferences
import app.steps.StepManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.ui.TrackActivitiesPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Assigned in onCreatePreferences, so both lateinit fields are read only by handlers and
     * coroutines that run after that.
     */
    private lateinit var trackActivitiesPreference: TrackActivitiesPreference
    private lateinit var categoryTrackActivitiesPreference: PreferenceCategory

    /**
     * Registers StepManager whatever the answer, then hides the category when granted and stores
     * the negation of the grant.
     */
    private fun onRecognitionPermissionResult(isGranted: Boolean) {
        StepManager.register(context?.applicationContext)
        categoryTrackActivitiesPreference.isVisible = !isGranted
        lifecycleScope.launch {
            PedometerPreferences.setTracking(
                requireContext(),
                !isGranted
            )
        }
        // A missing extra yields -1, so only a real widget id is reported; for example, an intent
        // with no "widget_id" reports nothing.
        activity?.intent?.getIntExtra("widget_id", -1)?.let {
            if (it != -1) {
                PedometerEvents.reportPermission(it, isGranted)
            }
        }
    }

    /**
     * Registered in a property initializer because activity-result launchers must be registered
     * before the fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::onRecognitionPermissionResult
    )

    /**
     * The result's code and data are unused: the settings page returns nothing meaningful, so the
     * grant is re-queried directly.
     */
    private fun onActivityPermissionResult(activityResult: ActivityResult) {
        val granted = ActivityPermissionHelper.isGranted(requireContext())
        categoryTrackActivitiesPreference.isVisible = !granted
        lifecycleScope.launch {
            PedometerPreferences.setTracking(
                requireContext(),
                !granted
            )
        }
    }

    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onActivityPermissionResult)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pedometer_root_preferences, rootKey)
        trackActivitiesPreference =
            findPreference<TrackActivitiesPreference>("pedometer_track_activities")!!
        categoryTrackActivitiesPreference =
            findPreference<PreferenceCategory>("category_pedometer_track_activities")!!
        // first() takes only the current stored value; later changes to the flow are not observed
        // here.
        lifecycleScope.launch {
            val isPermissionRejectFlag = PedometerPreferences
                .trackingFlow(requireContext())
                .first()
            // Already granted: hide the category and clear the stored value without asking.
            if (ActivityPermissionHelper.isGranted(requireContext())) {
                categoryTrackActivitiesPreference.isVisible = false
                PedometerPreferences.setTracking(
                    requireContext(),
                    false
                )
            } else {
                categoryTrackActivitiesPreference.isVisible = isPermissionRejectFlag
                // Requests again on every creation without the grant; the answer arrives in
                // onRecognitionPermissionResult.
                permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            // Runs after the permission branch in the same coroutine, so the screen is adjusted
            // once the preferences exist.
            updateScrollTipVisibility()
        }
        trackActivitiesPreference.setGotoSettingsListener { openAppSettings() }
    }

    private fun openAppSettings() {
        // The "package" URI targets this app's own details page, where the user can grant the
        // permission by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context?.packageName, null)
        }
        settingsLauncher.launch(intent)
    }

    /**
     * Removes the scroll tips preference when the settings belong to a
     * daily count, progress or weekly streak card.
     */
    private suspend fun updateScrollTipVisibility() = withContext(Dispatchers.Main) {
        val activity = activity ?: return@withContext
        // With no extra this is INVALID_APPWIDGET_ID; a null meta info or provider class falls to
        // the else branch and keeps the tips.
        val widgetId = activity.intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
        val dataProviderClass = CardWidgetManager.forContext(activity).getCardMetaInfo(widgetId)?.providerClass
        // These names match getProviderClassName of the three widget providers below.
        when (dataProviderClass) {
            "com.taltato.hearthstone.authority.pedometer.dailyCount",
            "com.taltato.hearthstone.authority.pedometer.progress",
            "com.taltato.hearthstone.authority.pedometer.weeklyStreak" -> {
                // The ?.let skips removal when the key is not on the screen, so a repeated call
                // does nothing.
                findPreference<Preference>("pf_scroll_tips")?.let {
                    preferenceScreen.removePreference(it)
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleScope.launch {
            StepManager.register(context?.applicationContext)
            val isPermissionRejectFlag = PedometerPreferences
                .trackingFlow(requireContext())
                .first()
            CardLabLogger.debugTagged(
                "SettingsFragment",
                "onStart isPermissionRejectFlag $isPermissionRejectFlag"
            )
            // Without the grant the visibility follows the stored value, and no new request is
            // made here.
            if (!ActivityPermissionHelper.isGranted(requireContext())) {
                categoryTrackActivitiesPreference.isVisible = isPermissionRejectFlag
            } else {
                categoryTrackActivitiesPreference.isVisible = false
                PedometerPreferences.setTracking(
                    requireContext(),
                    false
                )
            }
        }
    }

    companion object {
    }
}
