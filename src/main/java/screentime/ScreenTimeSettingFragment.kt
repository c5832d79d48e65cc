/*
 * Shows the screen-time settings screen, where the user picks a daily limit with a 24-hour
 * TimePickerDialog and sees it in a bound TextView. On creation it inflates the preferences,
 * attaches the limit row's bind callback, starts a background check that may remove the scroll
 * tips, and asks for usage-access permission through a settings activity. A picked time is turned
 * into minutes, saved off the main thread through ScreenTimeManager and then applied to the view.
 * Applying a time also updates the hour and minute fields, which seed the next picker. The
 * picker's text colors are restyled through reflection.
 */
package screentime

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.Preference as AndroidxPreference
import app.cardbind.CardWidgetManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.Preference
import com.taltato.hearthstone.common.ReflectUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.widget2.EventTracker
import launcher.usage.ScreenTimeManager
import kotlin.math.abs

class ScreenTimeSettingFragment : PreferenceFragmentCompat() {
    private var setDailyLimitPreference: Preference? = null
    private var dailyLimitPreference: Preference? = null
    private var limitTimeView: TextView? = null
    private var timePickerDialog: TimePickerDialog? = null
    private var permissionDialog: AlertDialog? = null

    /**
     * These seed the picker until applyLimitTime overwrites them with the stored or picked value.
     */
    private var hour = 6
    private var minute = 30

    /**
     * Activity result launchers must be registered before the fragment reaches STARTED, so the
     * registration runs in the property initializer rather than on click.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSettingsResult(it)
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.screen_time_preferences, rootKey)
        setDailyLimitPreference = findPreference<Preference>("key_preference_set_daily_limit")
        dailyLimitPreference = findPreference<Preference>("key_preference_daily_limit")
        // bindLimitView receives the row's root view, so tv_limit_time can only be found and
        // filled once this callback has run.
        dailyLimitPreference?.setBindListener(this::bindLimitView)
        hideScrollTipsIfNeeded()
        checkPermissions()
    }

    /**
     * Returns true for every preference, so each click counts as handled and the base class's
     * default click handling is skipped.
     */
    override fun onPreferenceTreeClick(preference: AndroidxPreference): Boolean {
        if (preference.key == "key_preference_daily_limit") {
            showTimePicker()
        }
        return true
    }

    /**
     * Dismissing here stops dialogs from outliving the fragment's window.
     */
    override fun onDestroy() {
        super.onDestroy()
        timePickerDialog?.dismiss()
        permissionDialog?.dismiss()
    }

    /**
     * Only prompts the user; the result of the trip to settings is just logged in
     * onSettingsResult.
     */
    private fun checkPermissions() {
        if (!hasUsagePermission()) {
            CardLabLogger.debugTagged(TAG, "checkPermissions request permission")
            showPermissionDialog()
        } else {
            CardLabLogger.debugTagged(TAG, "checkPermissions has permission")
        }
    }

    /**
     * The dialog has only a positive button; closing it on an outside touch is turned off in
     * showPermissionDialog.
     */
    private fun createPermissionDialog(): AlertDialog {
        return AlertDialog.Builder(activity)
                .setTitle(R.string.screen_time_dialog_setting_title)
                .setMessage(R.string.screen_time_dialog_setting_msg)
                .setPositiveButton(R.string.quick_look_widget_calendar_setting_btn_submit, this::gotoUsageAccessSettings)
                .create()
    }

    /**
     * The package URI points the usage-access screen at this app, and any Throwable from launching
     * is logged and swallowed.
     */
    private fun gotoUsageAccessSettings(dialog: DialogInterface, which: Int) {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.data = Uri.parse("package:" + context?.packageName)
            settingsLauncher.launch(intent)
        } catch (e: Throwable) {
            CardLabLogger.error("Start to settings error: $e")
        }
    }

    /**
     * With a context, a localized template is used: hour 6 and minute 30 go to screen_time_hm,
     * while hour 0 and minute 45 go to screen_time_m with 45 alone. Without a context, the unit
     * strings are joined by hand, for example "6" + hText + " 30" + mText.
     */
    private fun formatDuration(hour: Int, minute: Int): String {
        val hText = getString(R.string.screen_time_small_letter_text_hour)
        val mText = getString(R.string.screen_time_small_letter_text_minute)
        context?.let {
            return if (hour > 0) {
                String.format(it.getString(R.string.screen_time_hm), hour, minute)
            } else {
                String.format(it.getString(R.string.screen_time_m), minute)
            }
        } ?: run {
            return if (hour > 0) {
                "$hour$hText $minute$mText"
            } else {
                "$minute$mText"
            }
        }
    }

    /**
     * The ActivityResult is not read; permission is queried again and only logged, and nothing on
     * screen changes.
     */
    private fun onSettingsResult(result: ActivityResult) {
        val granted = hasUsagePermission()
        CardLabLogger.infoTagged(TAG, "gotoSettingsLauncher ScreenTime Widget after settings has permission: $granted")
    }

    /**
     * Returns false while the fragment is detached and has no context.
     */
    private fun hasUsagePermission(): Boolean {
        context?.let {
            return ScreenTimeManager.hasUsageStatsPermission(it)
        }
        return false
    }

    private fun reloadLimitTime() {
        // -1 is the reload value: any value below 1 makes applyLimitTime read the stored limit
        // instead.
        applyLimitTime(-1)
    }

    private fun bindLimitView(rootView: View) {
        limitTimeView = rootView.findViewById(R.id.tv_limit_time)
        reloadLimitTime()
    }

    /**
     * The widget_id extra defaults to 0 here. If the card metadata is null or has another
     * authority, the scroll-tips preference is removed, and that removal is switched to Main
     * because it changes the preference hierarchy.
     */
    private fun hideScrollTipsIfNeeded(): Unit {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                activity?.let {
                    val widgetId = it.intent.getIntExtra("widget_id", 0)
                    val metaInfo = CardWidgetManager.getInstance(it).getCardMetaInfo(widgetId)
                    // Scroll tips are only kept for the screen time widget
                    if (metaInfo?.authority != "com.taltato.hearthstone.authority.SCREEN_TIME") {
                        withContext(Dispatchers.Main) {
                            findPreference<AndroidxPreference>("pf_scroll_tips")?.let { p ->
                                preferenceScreen.removePreference(p)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun saveLimitTime(limitTime: Int) {
        // Only a picked time of 00:00 lands here. onTimeSet still calls applyLimitTime(0), which
        // is below 1, so the display reloads the stored value instead of showing zero.
        if (limitTime < 1) {
            Toast.makeText(context, getString(R.string.screen_time_limit_one_minute), Toast.LENGTH_SHORT).show()
        } else {
            // Saving runs on the Default dispatcher, so it can finish after the view has already
            // been updated.
            lifecycleScope.launch(Dispatchers.Default) {
                context?.let {
                    CardLabLogger.debugTagged(TAG, "save time$limitTime")
                    ScreenTimeManager.saveLimitTime(it, limitTime)
                }
            }
        }
    }

    /**
     * 修改文本颜色
     */
    private fun tintPickerTextViews(dialog: TimePickerDialog?) {
        // Reaches the picker and its hour and minute header views through reflective getters. The
        // as? casts leave any missing or mistyped view null, and that view is then skipped.
        if (dialog != null) {
            val timePicker = ReflectUtils.forObject(dialog)
                .method("getTimePicker").invoke(dialog) as? TimePicker

            timePicker?.let {
                val hourView = ReflectUtils.forObject(timePicker).method("getHourView")
                    .invoke(timePicker) as? TextView
                val minuteView = ReflectUtils.forObject(timePicker).method("getMinuteView")
                    .invoke(timePicker) as? TextView
                // hour
                hourView?.let {
                    it.setTextColor(
                        it.resources.getColor(R.color.screen_time_dialog_text_state_activated)
                    )
                    // Each listener keeps its own down and up coordinates in its closure; they are
                    // reset on every ACTION_DOWN.
                    var x1 = -1f
                    var y1 = -1f
                    var x2 = -1f
                    var y2 = -1f

                    // A touch that moves less than 10 px on both axes counts as a tap on the hour,
                    // which is then highlighted while the minute is dimmed. For example, down at
                    // (5,5) and up at (12,9) counts; up at (20,5) does not.
                    it.setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                x2 = -1f
                                y2 = -1f
                                x1 = event.x
                                y1 = event.y
                            }

                            MotionEvent.ACTION_UP -> {
                                x2 = event.x
                                y2 = event.y

                                if (abs(x2 - x1) < 10 && abs(y2 - y1) < 10) {
                                    hourView.setTextColor(
                                        it.resources.getColor(R.color.screen_time_dialog_text_state_activated)
                                    )

                                    minuteView?.let {
                                        minuteView.setTextColor(
                                            hourView.resources.getColor(R.color.screen_time_dialog_text_state_default)
                                        )
                                    }
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the picker still handles
                        // it itself; the listener only recolors.
                        false
                    }
                }

                // minute
                minuteView?.let {
                    it.setTextColor(
                        it.resources.getColor(R.color.screen_time_dialog_text_state_default)
                    )
                    var x1 = -1f
                    var y1 = -1f
                    var x2 = -1f
                    var y2 = -1f

                    // Mirrors the hour listener: a tap highlights the minute and dims the hour.
                    it.setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                x2 = -1f
                                y2 = -1f
                                x1 = event.x
                                y1 = event.y
                            }

                            MotionEvent.ACTION_UP -> {
                                x2 = event.x
                                y2 = event.y
                                if (abs(x2 - x1) < 10 && abs(y2 - y1) < 10) {
                                    hourView?.setTextColor(
                                        minuteView.resources.getColor(R.color.screen_time_dialog_text_state_default)
                                    )

                                    minuteView.setTextColor(
                                        minuteView.resources.getColor(R.color.screen_time_dialog_text_state_activated)
                                    )
                                }
                            }
                        }
                        false
                    }
                }

                // The separator and text-input header live in the picker's internal delegate, so
                // they are read as fields by name; a null delegate or a field that is not a
                // TextView is skipped.
                ReflectUtils.forObject(timePicker).getField("mDelegate")
                    .getValue(timePicker)?.let {
                        (ReflectUtils.forObject(it).getField("mSeparatorView")
                            .getValue(it) as? TextView)?.setTextColor(
                                resources.getColor(R.color.screen_time_dialog_text_state_default)
                            )

                        (ReflectUtils.forObject(it).getField("mTextInputPickerHeader")
                            .getValue(it) as? TextView)?.setTextColor(
                                resources.getColor(R.color.screen_time_dialog_title_color)
                            )
                    }
            }
        }
    }

    private fun showPermissionDialog() {
        // The dialog is built once and reused on later calls.
        if (permissionDialog == null) {
            permissionDialog = createPermissionDialog().also {
                it.setCanceledOnTouchOutside(false)
            }
        }
        permissionDialog?.show()
    }

    private fun showTimePicker() {
        // Any earlier picker is dismissed before its reference is replaced, so at most one picker
        // stays open.
        timePickerDialog?.dismiss()
        timePickerDialog = TimePickerDialog(
            context,
            R.style.ScreenTimeSelectTimeDialogStyle,
            this::onTimeSet, hour, minute, true
        ).also {
            it.show()
            // Tinting runs after show(), on the dialog that is now displayed.
            tintPickerTextViews(it)
        }
    }

    /**
     * 获取选择的时间点
     */
    private fun onTimeSet(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
        // Converts the picked clock time to minutes, for example 6:30 to 6 * 60 + 30 = 390.
        val limitTime = hourOfDay * 60 + minute
        saveLimitTime(limitTime)
        applyLimitTime(limitTime)
    }

    /**
     * A limitTime below 1 means "reload": the stored time from ScreenTimeManager.queryLimitTime is
     * shown instead. For example, 390 minutes becomes Pair(6, 30), which also becomes the picker's
     * starting hour and minute.
     */
    private fun applyLimitTime(limitTime: Int) {
        // Nothing is applied while the fragment is detached. The stored value is read on IO, and
        // the rest runs on lifecycleScope's main dispatcher, where views can be touched.
        context?.let {
            lifecycleScope.launch {
                val availableTime: Pair<Int, Int> = withContext(Dispatchers.IO){
                    val time = if (limitTime < 1) {
                        ScreenTimeManager.queryLimitTime(it)
                    } else {
                        limitTime
                    }

                    CardLabLogger.debugTagged(TAG, "obtain limitTime:$time")
                    // Integer division and remainder split the minutes back apart, for example 390
                    // to (6, 30) and 45 to (0, 45).
                    Pair(time / 60, time % 60)
                }

                hour = availableTime.first
                minute = availableTime.second
                val text = formatDuration(availableTime.first, availableTime.second)
                limitTimeView?.text = text
                limitTimeView?.contentDescription = text
                // The event is logged only when a widget_id extra is present (the default here is
                // -1, unlike the 0 used for the scroll-tips check). It is logged on every apply,
                // including the reload triggered by binding the view.
                activity?.intent?.getIntExtra("widget_id", -1)?.let { widgetId ->
                    if (widgetId!=-1) {
                        EventTracker.logSetting(widgetId, text)
                    }
                }
            }
        }

    }

    companion object {
        private const val TAG = "ScreenTimeSettingFragment"
    }
}
