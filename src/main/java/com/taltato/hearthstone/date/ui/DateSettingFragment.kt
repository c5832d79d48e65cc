/*
 * Shows a date widget's settings screen with two switches and an embedded card that links to the
 * app's system settings when calendar or contacts access is missing. Switch values are read from
 * DateSettingRepo on the IO dispatcher and written back on each click, and each write is followed
 * by a content-provider call so the widget can refresh. On creation the fragment requests both
 * permissions if either is missing. The result callback and later onResume calls decide whether
 * the card shows. The permissionPending flag orders these: onResume re-checks only after the first
 * request has returned or was skipped.
 */
package com.taltato.hearthstone.date.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import kotlinx.coroutines.flow.first
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.hasPermission
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.Preference
import com.taltato.hearthstone.photo.ui.SwitchPaddingPreference
import com.taltato.ui.support.NtSwitchPreferenceCompat
import app.datesetting.DateSettingRepo
import widget.WidgetAnalytics

class DateSettingFragment : PreferenceFragmentCompat() {

    companion object

    private lateinit var hostContext: Context

    /**
     * Stays -1 when the arguments are null or lack "widget_id"; it is only passed to analytics and
     * log messages.
     */
    private var widgetId: Int = -1
    private var dayOfWeekEnabled: Boolean? = null
    private var autoPageTurnEnabled: Boolean? = null

    private var openSettingPreference: Preference? = null
    private var openSettingCategory: PreferenceCategory? = null
    private var dayOfWeekPreference: SwitchPaddingPreference? = null
    private var autoPageTurnPreference: SwitchPaddingPreference? = null

    private val requiredPermissions by lazy {
        arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALENDAR,
        )
    }

    // Stays true until the first permission request has returned
    private var permissionPending = true

    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val readCalendar = permissions[Manifest.permission.READ_CALENDAR]
        val readContacts = permissions[Manifest.permission.READ_CONTACTS]
        permissionPending = false

        // Notifies if at least one permission was granted, e.g. calendar granted and contacts
        // denied still triggers a refresh.
        if (readCalendar == true || readContacts == true) {
            launchNotifyAfterGrant()
        }
        CardLabLogger.debugTagged(
            "DateSettingFragment",
            "requestPermissionLauncher, readCalendar:$readCalendar , readContacts:$readContacts",
        )
        // Shows the card unless both are granted: calendar true and contacts false gives true ||
        // false... in fact false || true, so the card is shown.
        setGoToSettingDialogVisible(readCalendar != true || readContacts != true)

        WidgetAnalytics.reportContactsPermission(
            widgetId,
            readContacts == true,
        )
        WidgetAnalytics.reportCalendarPermission(
            widgetId,
            readCalendar == true,
        )
    }

    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSettingsActivityResult(it)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        widgetId = arguments?.getInt("widget_id", -1) ?: widgetId

        setPreferencesFromResource(R.xml.date_preferences, rootKey)

        // Inside apply, `this` is the nullable found preference; the callback refills the card's
        // texts, icon and click handler each time its view is bound.
        openSettingPreference = findPreference<Preference>("date_open_setting")
            .apply {
                this?.setBindListener { root ->
                    bindOpenSettingView(this, root)
                }
            }
        openSettingCategory = findPreference("category_date_open_setting")

        dayOfWeekPreference = findPreference("key_preference_switch_show_day_of_week")
        autoPageTurnPreference = findPreference("key_preference_switch_auto_page_turn")

        // Reports the switch state before loadSwitchStates (started in onCreateView) has applied
        // the stored value.
        WidgetAnalytics.reportShowWeekSetting(
            widgetId,
            dayOfWeekPreference?.isChecked == true,
        )

        // When permissions are missing, the launcher callback decides card visibility, and
        // permissionPending keeps onResume from doing it first.
        if (!hasAllPermissions()) {
            permissionLauncher.launch(requiredPermissions)
        } else {
            // No request will answer, so onResume updates the settings card itself.
            permissionPending = false
        }
    }

    /**
     * The switch has already toggled when the tree click arrives, so isChecked is the new value.
     * Returning true marks every click as handled.
     */
    override fun onPreferenceTreeClick(preference: androidx.preference.Preference): Boolean {
        if (preference is NtSwitchPreferenceCompat) {
            when (preference.key) {
                "key_preference_switch_show_day_of_week" -> {
                    applyDayOfWeek(preference.isChecked)
                    WidgetAnalytics.reportShowWeekSetting(
                        widgetId,
                        preference.isChecked,
                    )
                }
                "key_preference_switch_auto_page_turn" -> applyAutoPageTurn(preference.isChecked)
            }
        }
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for loadSwitchStates, which reads the repository with it from an IO coroutine.
        hostContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Runs after super.onCreateView so the preferences found in onCreatePreferences and
        // listView exist.
        loadSwitchStates()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-checks on each resume, such as after returning from the system settings page, once no
        // permission request is outstanding.
        if (context != null && !permissionPending) {
            updateGoToSettingDialog()
        }
    }

    private fun hasAllPermissions(): Boolean {
        // A detached fragment (null context) counts as lacking permissions.
        return context?.let { ctx ->
            ctx.hasPermission(Manifest.permission.READ_CALENDAR) &&
                ctx.hasPermission(Manifest.permission.READ_CONTACTS)
        } == true
    }

    private fun bindOpenSettingView(preference: Preference, rootView: View) {
        rootView.findViewById<TextView>(R.id.open_setting).setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A "package" URI with this app's package name opens this app's own details page.
                data = Uri.fromParts("package", preference.context.packageName, null)
            }
            settingsLauncher.launch(intent)
        }
        val readCalendar = rootView.context.hasPermission(Manifest.permission.READ_CALENDAR)
        val readContacts = rootView.context.hasPermission(Manifest.permission.READ_CONTACTS)
        // Chooses text by the missing permission, e.g. calendar granted and contacts missing gives
        // the contacts strings; both granted falls back to the generic pair.
        val (titleRes, messageRes) = when {
            !readCalendar && !readContacts ->
                R.string.date_dialog_title to R.string.date_dialog_message
            !readCalendar ->
                R.string.date_dialog_title_calendar to R.string.date_dialog_message_calendar
            !readContacts ->
                R.string.date_dialog_title_contacts to R.string.date_dialog_message_contacts
            else ->
                R.string.date_dialog_title to R.string.date_dialog_message
        }
        // The calendar icon appears whenever contacts is granted, otherwise the contacts icon.
        rootView.findViewById<ImageView>(R.id.directions_run).setImageDrawable(
            preference.context.getDrawable(
                if (readContacts) R.drawable.date_setting_calendar_icon else R.drawable.date_setting_constact_icon,
            ),
        )
        rootView.findViewById<TextView>(R.id.track_activities_title).setText(titleRes)
        rootView.findViewById<TextView>(R.id.track_activities_summery).setText(messageRes)
    }

    private fun onSettingsActivityResult(result: ActivityResult) {
    }

    private fun launchNotifyAfterGrant() {
        // Runs in lifecycleScope so the notification is cancelled if the fragment's lifecycle ends
        // first.
        lifecycleScope.launch {
            notifyDateSettingsChanged()
        }
    }

    private fun loadSwitchStates() {
        lifecycleScope.launch {
            // Takes only the first emitted value of each flow, read one after the other off the
            // main thread.
            val (showDayOfWeek, autoPageTurn) = withContext(Dispatchers.IO) {
                DateSettingRepo.getShowDayOfWeekFlow(hostContext).first() to
                    DateSettingRepo.getAutoTurnPageFlow(hostContext).first()
            }

            // Posting to the list view defers the switch updates until the list's message queue
            // runs them on the main thread.
            listView.post {
                dayOfWeekPreference?.isChecked = showDayOfWeek
                autoPageTurnPreference?.isChecked = autoPageTurn
            }
        }
    }

    private fun applyAutoPageTurn(enabled: Boolean) {
        // Captures the context before launching, so a detached fragment skips both the save and
        // the notification.
        val host = context ?: return
        lifecycleScope.launch {
            autoPageTurnEnabled = enabled
            // The provider is notified only after this save call returns, so the refresh is not
            // started before the new value is written.
            DateSettingRepo.saveAutoTurnPageFlag(host, enabled)
            notifyDateSettingsChanged()
        }
    }

    private fun applyDayOfWeek(enabled: Boolean) {
        val host = context ?: return
        lifecycleScope.launch {
            dayOfWeekEnabled = enabled
            DateSettingRepo.saveShowDayOfWeekFlag(host, enabled)
            notifyDateSettingsChanged()
        }
    }

    private fun setGoToSettingDialogVisible(isShow: Boolean) {
        CardLabLogger.debugTagged("DateSettingFragment", "setGoToSettingEmbeddedDialogShow isShow:$isShow")
        // Visibility is set on the whole category. When the card's view is already bound, it is
        // rebound at once so its texts match the current permissions. If it is not yet bound, the
        // bind listener fills it later.
        openSettingCategory?.isVisible = isShow
        if (isShow) {
            openSettingPreference?.let { preference ->
                preference.itemView?.let { bindOpenSettingView(preference, it) }
            }
        }
    }

    private fun updateGoToSettingDialog() {
        val readCalendar = context?.let { it.hasPermission(Manifest.permission.READ_CALENDAR) } == true
        val readContacts = context?.let { it.hasPermission(Manifest.permission.READ_CONTACTS) } == true
        CardLabLogger.debugTagged(
            "DateSettingFragment",
            "showGoToSettingEmbeddedDialogIfNeed, readCalendar:$readCalendar , readContacts:$readContacts",
        )
        // True unless both permissions are held, and true when there is no context, e.g. calendar
        // granted and contacts missing shows the card.
        setGoToSettingDialogVisible(
            context?.let { it.hasPermission(Manifest.permission.READ_CALENDAR) } != true ||
                context?.let { !it.hasPermission(Manifest.permission.READ_CONTACTS) } ?: true,
        )
    }

    private suspend fun notifyDateSettingsChanged() {
        withContext(Dispatchers.IO) {
            // Sends the "DateSettingsChange" method to the date authority with no extras. With no
            // context the call is skipped, but the log line below still runs.
            context?.contentResolver?.call(
                "com.taltato.hearthstone.authority.DATE",
                "DateSettingsChange",
                "",
                null,
            )
            CardLabLogger.infoTagged(
                "DateSettingFragment",
                "Widget id $widgetId config changed, begin update card info.",
            )
        }
    }
}
