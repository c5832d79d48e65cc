/*
 * Lets the user edit one countdown home-screen widget, identified by the "widget_id" intent extra,
 * and saves the edits when the screen pauses. In onCreate, viewModel.loadWidget starts the load,
 * and each value on countdownFlow refills every row, rebuilds the event-name dialog and resets the
 * shape list. Taps on rows open pickers or dialogs, and these write their results into
 * viewModel.tempCountdownData. onPause then either updates the stored countdown or creates it and
 * sends tracking, depending on whether viewModel.originalCountdownData exists. Leaving by back or
 * up requires a non-empty event name and routes through the same name dialog.
 */
package com.taltato.hearthstone.countdown.ui

import countdown.ui.CountdownShapeAdapter
import android.Manifest
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.share.binding.CountdownSettingBinding
import app.share.binding.CountdownSettingsEdittextBinding
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.bean.CountdownRecurring
import com.taltato.hearthstone.countdown.bean.CountdownShape
import countdownutil.CountdownTracking.TrackType
import app.countdown.util.CountdownUtil
import app.countdown.util.WidgetTracker
import widget.settings.NtWidgetLog
import permission.PermissionRequester
import app.shell.SystemBarUtils
import unnamed.AppDispatchers
import viewmodel.CountdownViewModel
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CountdownSettingActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener or collector can run, so the later null-safe calls only
     * guard against use after destruction.
     */
    private var binding: CountdownSettingBinding? = null
    /**
     * Replaced every time createEventNameDialog runs, so the focus and keyboard helpers always act
     * on the field of the newest dialog.
     */
    private var editBinding: CountdownSettingsEdittextBinding? = null

    /**
     * The event-name dialog. It is rebuilt on every countdownFlow value and shown both from the
     * name row and from the back callback.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set only by the back callback when the name is empty. While it is true, the name dialog's OK
     * and Cancel buttons close the activity. Dismissing the dialog by back or an outside tap
     * clears it again.
     */
    private var eventNameRequired: Boolean = false

    private val viewModel: CountdownViewModel by viewModels()

    /**
     * Value used when the intent carries no widget id, so a missing extra can be told apart from a
     * real id.
     */
    private val invalidWidgetId: Int = -1
    private var widgetId: Int = invalidWidgetId
    /**
     * Passed to WidgetTracker.trackCreated for new countdowns. It starts at 2 and becomes 1 once
     * the toolbar up button has sent a back press.
     */
    private var widgetMode: Int = 2

    /**
     * Wait, in milliseconds, between focusing the name field and asking for the soft keyboard.
     */
    private val dialogDelayMs = 100L

    companion object

    /**
     * Always enabled, so every system back press comes here instead of closing the screen
     * directly.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            NtWidgetLog.info("CountdownSettingActivity-debug", "handleOnBackPressed, event name: ${viewModel.tempCountdownData}")
            // Also true when tempCountdownData itself is null, so a missing record is treated like
            // a missing name.
            if (viewModel.tempCountdownData?.eventName.isNullOrEmpty()) {
                eventNameRequired = true
                dialog?.show() // Ensure the dialog shows
            } else {
                finish()
            }
        }
    }

    /**
     * Changes only the switch, not tempCountdownData.isReminderOn.
     */
    private fun resetReminderSwitch() {
        binding?.switchReminder?.isChecked = false
    }

    /**
     * Offers a range from 99 years before to 99 years after the current moment.
     */
    private fun showDatePicker() {
        val miniDate = Calendar.getInstance()
        miniDate[Calendar.YEAR] = miniDate[Calendar.YEAR] - 99
        val maxDate = Calendar.getInstance()
        maxDate[Calendar.YEAR] = maxDate[Calendar.YEAR] + 99
        val constraintsBuilder = CalendarConstraints.Builder()
            .setStart(miniDate.timeInMillis)
            .setEnd(maxDate.timeInMillis)
        // The stored date is local midnight in epoch millis, while the picker expects UTC
        // midnight. The value goes through LocalDate so the same calendar day stays selected. In a
        // zone of UTC+8, local midnight is 16:00 UTC on the day before, so passing the raw millis
        // would highlight the previous day.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTheme(
                R.style.EDMDatePicker
            )
            .setTitleText(getString(R.string.countdown_setting_date_picker_select_date))
            .setSelection(viewModel.tempCountdownData?.date?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() } ?: MaterialDatePicker.todayInUtcMilliseconds())
            .setCalendarConstraints(constraintsBuilder.build())
            .build()

        picker.show(supportFragmentManager, "CountdownSettingActivity-debug")
        picker.addOnPositiveButtonClickListener {
            // The picker speaks in UTC days; the day is stored as its start in the phone's zone, where the count is made.
            val day = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The row text and the stored date both come from the converted value, so they show
            // the same day.
            binding?.dateDesc?.text = CountdownUtil.formatDate(Date(day))
            viewModel.tempCountdownData?.date = day
            // A new date can move the next occurrence to today or into the past, which turns the
            // reminder off.
            updateReminderAvailability(viewModel.tempCountdownData)
        }
    }

    private fun showRecurringDialog() {
        // Labels and values are both built from CountdownRecurring.entries, so index i in one
        // array matches index i in the other.
        val recurringsArray = CountdownRecurring.entries.map { baseContext.getString(it.stringResourceId) }.toTypedArray()
        val recurringsValueArray = CountdownRecurring.entries.map { it.value }.toTypedArray()

        // A missing or unknown recurring value maps to position 0 in recurringPosition.
        val recurPosition = recurringPosition(viewModel.tempCountdownData?.recurring ?: 0)
        // Resets the row to the stored choice, in case an earlier dialog was dismissed without
        // confirming.
        binding?.recurringDesc?.text = recurringsArray[recurPosition]

        val alertDialog = AlertDialog.Builder(
            this,
            R.style.EDMAlertDialog
        ).setTitle(getString(R.string.countdown_setting_recurring))
            .setSingleChoiceItems(recurringsArray, recurPosition) { _, _ ->
            }
            .setPositiveButton(getString(R.string.countdown_setting_dialog_ok)) { dialog, _ ->
                val alertDialog = dialog as AlertDialog
                // The choice is read from the list's own check state only on OK. The empty item
                // listener above means that tapping a row stores nothing.
                val checkedItemPosition = alertDialog.listView.checkedItemPosition
                val selectedValue = recurringsValueArray[checkedItemPosition]

                binding?.recurringDesc?.text = recurringsArray[checkedItemPosition]
                viewModel.tempCountdownData?.recurring = selectedValue
                // The recurring icon shows for every choice except Never.
                updateRecurringIcon(recurringsValueArray[checkedItemPosition] != CountdownRecurring.Never.value)
                // Recurrence changes nextArrivedEventLocalDate, so the reminder's availability is
                // checked again.
                updateReminderAvailability(viewModel.tempCountdownData)
            }
            .setNegativeButton(getString(R.string.countdown_setting_dialog_cancel)) { dialog, _ ->
                dialog.dismiss()
            }

        alertDialog.create().apply {
            show()
        }
    }

    // A single remaining selection is dimmed and swallows touches so it cannot be unchecked
    private fun highlightSelected(listView: ListView, items: Array<String>, selectedItems: List<String>) {
        // The index is -1 unless exactly one label is selected, so with two or three selected
        // every row is restored to full alpha and normal touch. For example, with only the day
        // label selected, its row is locked.
        val lastIndex = if (selectedItems.size == 1) items.indexOf(selectedItems.first()) else -1

        // Walks only the child views the ListView has currently laid out.
        for (i in 0 until listView.childCount) {
            val view = listView.getChildAt(i)
            if (i == lastIndex) {
                view.alpha = 0.5f
                view.setOnTouchListener { _, _ -> true }
            } else {
                view.alpha = 1f
                view.setOnTouchListener(null)
            }
        }
    }

    /**
     * An empty name shows the placeholder text but still stores "", so the back callback keeps
     * asking for a name.
     */
    private fun setEventName(eventName: String) {
        binding?.eventNameDesc?.text = eventName.ifEmpty {
            getString(R.string.countdown_setting_event_name_desc)
        }
        viewModel.tempCountdownData?.eventName = eventName
    }

    private fun updateRecurringIcon(show: Boolean) {
        binding?.ivRecurringEventNameIcon?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun updateReminderAvailability(countdownData: CountdownData?) {
        // Today in the phone's time zone, the same zone the stored dates are built in.
        val today = Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        val nextEventDate = countdownData?.nextArrivedEventLocalDate()
        // A reminder needs a next occurrence strictly after today. Tomorrow gives 1 and is
        // allowed. Today gives 0, and a past or missing date is refused.
        val isReminderAvailable = nextEventDate != null && ChronoUnit.DAYS.between(today, nextEventDate).toInt() > 0

        binding?.switchReminder?.let {
            // Only unchecks a switch that is on; it never turns the switch on.
            if (it.isChecked && !isReminderAvailable) it.isChecked = false
        }

        binding?.reminderLayout?.apply {
            isEnabled = isReminderAvailable
            isClickable = isReminderAvailable
            alpha = if (isReminderAvailable) 1f else 0.5f
        }
    }

    /**
     * The text field is filled from the countdown value passed in, not from tempCountdownData.
     * Cancel and dismiss restore that value and throw away what was typed.
     */
    private fun createEventNameDialog(countdownData: CountdownData?): AlertDialog {
        editBinding = CountdownSettingsEdittextBinding.inflate(layoutInflater)
        editBinding?.editText?.setText(countdownData?.eventName ?: "")

        return AlertDialog.Builder(this, R.style.EDMAlertDialog).apply {
            setTitle(getString(R.string.countdown_setting_event_name))
            setView(editBinding?.root)
            // OK always saves the typed text first. When the dialog came from the back callback,
            // OK then finishes the activity, and an empty name also overrides the default
            // RESULT_OK with RESULT_CANCELED.
            setPositiveButton((getString((R.string.countdown_setting_dialog_ok)))) { _, _ ->
                editBinding?.editText?.text?.toString()?.let { setEventName(it) }
                if (eventNameRequired) {
                    if (editBinding?.editText?.text.toString().isEmpty()) {
                        setResult(RESULT_CANCELED)
                        finish()
                    } else {
                        finish()
                    }
                }
            }
            // When the name is required, Cancel leaves with RESULT_CANCELED. Otherwise it only
            // restores the text field.
            setNegativeButton(
                (getString(R.string.countdown_setting_dialog_cancel))) { _, _ ->
                if (eventNameRequired) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
                editBinding?.editText?.setText(countdownData?.eventName ?: "")
            }
            // Runs on a back press or an outside tap. It clears the flag so that a later tap on
            // the name row does not close the activity.
            setOnCancelListener {
                eventNameRequired = false
                editBinding?.editText?.setText(countdownData?.eventName ?: "")
            }
        }.create().apply {
            // Focus is posted to the field so it runs after the dialog's views are attached.
            setOnShowListener {
                editBinding?.editText?.post {
                    focusEventNameInput()
                }
            }
        }
    }

    private fun focusEventNameInput() {
        // Makes the dialog window keep the keyboard open while the field takes focus.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        editBinding?.editText?.apply {
            requestFocus()
            // Places the cursor after the existing name so typing appends to it.
            setSelection(editBinding?.editText?.text?.length ?: 0)
            postDelayed({
                showSoftKeyboard()
            }, dialogDelayMs)
        }
    }

    private fun showSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it. The soft-input mode is then
        // relaxed from ALWAYS_VISIBLE to VISIBLE.
        imm.showSoftInput(editBinding?.editText, InputMethodManager.SHOW_IMPLICIT)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * Runs on every countdownFlow value and installs a new adapter each time. Earlier, unconfirmed
     * shape taps are therefore replaced by the emitted shape.
     */
    private fun setupShapes(countdownData: CountdownData?) {
        val shapes = listOf(
            CountdownShape.FIRST, CountdownShape.SECOND, CountdownShape.THIRD,
            CountdownShape.FOURTH, CountdownShape.FIFTH, CountdownShape.SIXTH,
            CountdownShape.SEVENTH, CountdownShape.EIGHTH, CountdownShape.NINTH,
            CountdownShape.TENTH, CountdownShape.ELEVENTH, CountdownShape.TWELFTH
        )

        // The adapter reports a list position, and that index is stored directly as the shape
        // value. Shape 0 is the first entry in the list above.
        val adapter = CountdownShapeAdapter(shapes) { position ->
            viewModel.tempCountdownData?.shape = position
            Log.d("ShapeSelection", "Selected shape at position $position")
        }
        binding?.recyclerCountdownShapes?.adapter = adapter

        // A missing countdown selects and scrolls to the first shape.
        adapter.setSelectedPosition(countdownData?.shape ?: 0)
        binding?.recyclerCountdownShapes?.scrollToPosition(countdownData?.shape ?: 0)
    }

    private fun setupToolbar() {
        // The up arrow is handled in onOptionsItemSelected. The title is left to the collapsing
        // toolbar.
        setSupportActionBar(binding?.actionBar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            customView = null
        }

        binding?.collapsingToolbar?.let { TitleTypefaceHelper.applyCollapsingTitleStyle(it) }

        binding?.coordinatorLayout?.let { SystemBarUtils.attachInsetListener(this, it) }
    }

    private suspend fun trackEvent(data: CountdownData, trackType: TrackType) {
        // A new countdown sends all four events, using widgetMode for the creation event. Each
        // change type sends only its own event.
        when (trackType) {
            TrackType.NEW_COUNTDOWN -> {
                WidgetTracker.trackCreated(data.widgetId, widgetMode)
                WidgetTracker.trackShape(data.widgetId, data.shape)
                WidgetTracker.trackDateDisplay(data.widgetId, data.isDateDisplayedOnWidget)
                WidgetTracker.trackReminder(data.widgetId, data.isReminderOn)
            }
            TrackType.SHAPE_ON_CHANGE -> {
                WidgetTracker.trackShape(data.widgetId, data.shape)
            }
            TrackType.DATE_DISPLAY_ON_CHANGE -> {
                WidgetTracker.trackDateDisplay(data.widgetId, data.isDateDisplayedOnWidget)
            }
            TrackType.REMINDER_ON_CHANGE -> {
                WidgetTracker.trackReminder(data.widgetId, data.isReminderOn)
            }
            else -> {
                NtWidgetLog.info("CountdownSettingActivity-debug", "trackEvent on not supported type $trackType")
            }
        }

    }

    private fun setupClickListeners() {
        binding?.eventNameLayout?.setOnClickListener {
            dialog?.show()
        }
        binding?.rlDateLayout?.setOnClickListener { showDatePicker() }
        binding?.formatsLayout?.setOnClickListener { showFormatsDialog() }
        binding?.recurringLayout?.setOnClickListener { showRecurringDialog() }
        // performClick toggles the switch first, so the value read next is the state after the
        // toggle.
        binding?.rlDisplayDateLayout?.setOnClickListener {
            binding?.switchDisplayDate?.performClick()
            binding?.switchDisplayDate?.let { viewModel.tempCountdownData?.isDateDisplayedOnWidget = it.isChecked }
        }
        // The switch is toggled first. checkReminderPermission then decides whether that state is
        // saved or rolled back.
        binding?.reminderLayout?.setOnClickListener {
            binding?.switchReminder?.performClick()
            checkReminderPermission()
        }
    }

    /**
     * Turns a stored recurring value into its row index. Unknown values fall back to the Never
     * row.
     */
    private fun recurringPosition(recurring: Int): Int {
        return when (recurring) {
            CountdownRecurring.Never.value -> 0
            CountdownRecurring.Weekly.value -> 1
            CountdownRecurring.Months.value -> 2
            CountdownRecurring.Year.value -> 3
            else -> 0
        }
    }

    private fun showFormatsDialog() {
        val formatsArray = arrayOf(
            getString(R.string.countdown_setting_format_year),
            getString(R.string.countdown_setting_format_month),
            getString(R.string.countdown_setting_format_day)
        )

        // The description is split on ", " so its parts can be compared with the row labels.
        // Without countdown data, only the day label starts out checked.
        val selectedItems: MutableList<String> = if (viewModel.tempCountdownData != null) {
            CountdownUtil.describeFormats(
                this,
                viewModel.tempCountdownData!!.formats
            ).split(", ").toMutableList()
        } else {
            mutableListOf(
                getString(R.string.countdown_setting_format_day)
            )
        }

        // One flag per row, set when that row's label is among the selected labels.
        val checkedItems = BooleanArray(formatsArray.size) { formatsArray[it] in selectedItems }

        // The last confirmed state. Cancel rolls checkedItems and selectedItems back to it; OK
        // moves it forward.
        var lastSelectedStates = checkedItems.copyOf()
        var lastSelectedItems = selectedItems.toMutableList()

        val alertDialog = AlertDialog.Builder(
            this, R.style.EDMAlertDialog
        ).setTitle(getString(R.string.countdown_setting_format))
            .setMultiChoiceItems(formatsArray, checkedItems) { _, _, _ -> }
            .setPositiveButton(getString(R.string.countdown_setting_dialog_ok)) { _, _ ->
                val sortedItems = selectedItems.sortedBy { formatsArray.indexOf(it) }
                val description = sortedItems.joinToString(", ")
                binding?.formatsDesc?.text = description

                Log.e("CountdownSettingActivity-debug", "selectedItems: $selectedItems")

                viewModel.tempCountdownData?.formats =
                    CountdownUtil.formatsToValue(this, selectedItems)

                lastSelectedStates = checkedItems.copyOf()
                lastSelectedItems = selectedItems.toMutableList()
            }
            .setNegativeButton(getString(R.string.countdown_setting_dialog_cancel)) { dialog, _ ->
                for (i in checkedItems.indices) {
                    checkedItems[i] = lastSelectedStates[i]
                }
                selectedItems.clear()
                selectedItems.addAll(lastSelectedItems)

                dialog.dismiss()
            }

        alertDialog.create().apply {
            setOnShowListener {
                val listView = this.listView

                highlightSelected(listView, formatsArray, selectedItems)

                // This replaces the dialog's own item handling. The ListView still toggles the
                // row's check mark, and this listener copies the change into checkedItems and
                // selectedItems. It then re-locks the row if only one label is left, so the
                // selection can never drop to zero.
                listView.setOnItemClickListener { _, _, position, _ ->
                    val wasChecked = checkedItems[position]
                    checkedItems[position] = !wasChecked

                    if (!wasChecked) selectedItems.add(formatsArray[position])
                    else selectedItems.remove(formatsArray[position])

                    highlightSelected(listView, formatsArray, selectedItems)

                    NtWidgetLog.info("CountdownSettingActivity-debug", "Item clicked: ${formatsArray[position]}, Updated selectedItems: $selectedItems")
                }
            }
            show()
        }
    }

    private fun checkReminderPermission() {
        // With notifications already allowed, the switch state is saved immediately.
        if (CountdownUtil.hasNotificationPermission(this)) {
            binding?.switchReminder?.let { viewModel.tempCountdownData?.isReminderOn = it.isChecked }
            return
        }
        val builder = android.app.AlertDialog.Builder(
            this,
            R.style.EDMNoCornerAlertDialog
        )
        // Requests POST_NOTIFICATIONS. If the explanation dialog is dismissed or cancelled, the
        // switch goes back to off.
        PermissionRequester.from(this)
            .request(listOf(Manifest.permission.POST_NOTIFICATIONS))
            .onExplainReason { scope, deniedList ->
                val customDialog = builder
                    .setTitle(getString(R.string.countdown_reminder_permission_title))
                    .setMessage(getString(R.string.countdown_reminder_permission))
                    .setPositiveButton(getString(R.string.quick_look_widget_calendar_setting_btn_submit), null)
                    .setOnDismissListener {
                        resetReminderSwitch()
                    }
                    .setOnCancelListener {
                        resetReminderSwitch()
                    }
                    .create()
                scope.showRequestReasonDialog(deniedList, customDialog)
            }
            .onResult { allGranted, _, _ ->
                if (allGranted) {
                    binding?.switchReminder?.let { viewModel.tempCountdownData?.isReminderOn = it.isChecked }
                } else {
                    // On a denial only the switch is turned off; tempCountdownData.isReminderOn
                    // keeps its earlier value.
                    binding?.switchReminder?.isChecked = false
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar is made transparent before super.onCreate.
        window.statusBarColor = resources.getColor(android.R.color.transparent, null)

        super.onCreate(savedInstanceState)

        // RESULT_OK is the default for every exit. Only the missing-id path and the required-name
        // paths replace it with RESULT_CANCELED.
        setResult(RESULT_OK)

        binding = CountdownSettingBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        widgetId = intent.getIntExtra("widget_id", invalidWidgetId)
        if (widgetId == invalidWidgetId) {
            setResult(RESULT_CANCELED)
            finish()
            CardLabLogger.errorTagged("CountdownSettingActivity-debug", "Can not found the widgetId from the given intent.")
            return
        }

        onBackPressedDispatcher.addCallback(backCallback)

        // Starts the load; the rows are filled from countdownFlow values, not from this call.
        viewModel.loadWidget(widgetId)
        lifecycleScope.launch(Dispatchers.Main) {
            // collectLatest cancels the work for a value when a newer one arrives, so the screen
            // always reflects the latest emission.
            viewModel.countdownFlow.collectLatest { countdownData ->

                NtWidgetLog.info("CountdownSettingActivity-debug", "collectLatest countdownData: $countdownData")

                // The dialog is rebuilt so that its reset text matches the emitted name.
                dialog = createEventNameDialog(countdownData)
                binding?.eventNameDesc?.text = countdownData?.eventName?.ifEmpty {
                    getString(R.string.countdown_setting_event_name_desc)
                }
                binding?.dateDesc?.text = countdownData?.let { CountdownUtil.formatDate(Date(it.date)) }
                    ?: CountdownUtil.formatDate(Date())

                val formatsArray = arrayOf(
                    getString(R.string.countdown_setting_format_year),
                    getString(R.string.countdown_setting_format_month),
                    getString(R.string.countdown_setting_format_day)
                )
                val defaultFormat = formatsArray.joinToString(", ")
                // A formats value of 0 or less, or a missing countdown, shows all three labels.
                binding?.formatsDesc?.text =
                    if (countdownData != null && countdownData.formats > 0)
                        CountdownUtil.describeFormats(
                            this@CountdownSettingActivity,
                            countdownData.formats
                        ) ?: defaultFormat
                    else defaultFormat

                binding?.recurringDesc?.text =
                    baseContext.getString((countdownData?.let { CountdownRecurring.fromValue(it.recurring) }
                        ?: CountdownRecurring.fromValue(CountdownRecurring.Never.value)).stringResourceId)
                // The icon also shows when there is no countdown yet.
                updateRecurringIcon(!(countdownData != null && countdownData.recurring == CountdownRecurring.Never.value))

                setupShapes(countdownData)
                // Showing the date on the widget defaults to on.
                binding?.switchDisplayDate?.isChecked = countdownData?.isDateDisplayedOnWidget ?: true

                // Without notification permission, the reminder is forced off both on the switch
                // and in tempCountdownData.
                if (CountdownUtil.hasNotificationPermission(this@CountdownSettingActivity)) {
                    binding?.switchReminder?.isChecked = countdownData?.isReminderOn ?: false
                } else {
                    viewModel.tempCountdownData?.isReminderOn = false
                    binding?.switchReminder?.isChecked = false
                }

                updateReminderAvailability(countdownData)
            }
        }

        setupToolbar()
        setupClickListeners()

        binding?.coordinatorLayout?.let { SystemBarUtils.attachInsetListener(this, it) }
    }

    /**
     * Dismisses the name dialog so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        dialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        NtWidgetLog.info("CountdownSettingActivity-debug", "onOptionsItemSelected $item")
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow goes through the back callback, so the same required-name check
                // applies.
                onBackPressedDispatcher.onBackPressed()
                widgetMode = 1
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        NtWidgetLog.info("CountdownSettingActivity-debug", "onPause originalCountdownData: ${viewModel.originalCountdownData}, revised data: ${viewModel.tempCountdownData}")

        // Launched in the app scope so the save can outlive this activity. It runs on every pause,
        // not only when the activity finishes.
        AppDispatchers.appScope().launch {
            val countdownData = viewModel.tempCountdownData ?: run {
                NtWidgetLog.info("CountdownSettingActivity-debug", "viewModel.tempCountdownData is null")
                return@launch
            }

            if (viewModel.originalCountdownData != null) {
                // A changed date also resets createDate to the current time.
                if (viewModel.originalCountdownData?.date != countdownData.date) countdownData.createDate = Date().time
                // A copy is handed over, so later edits to tempCountdownData do not change what
                // was sent.
                viewModel.updateCountdown(countdownData.copy())

                // One tracking event is sent for each of these three fields that differs from the
                // loaded countdown.
                if (viewModel.originalCountdownData?.shape != countdownData.shape)
                    trackEvent(countdownData, TrackType.SHAPE_ON_CHANGE)
                if (viewModel.originalCountdownData?.isDateDisplayedOnWidget != countdownData.isDateDisplayedOnWidget)
                    trackEvent(countdownData, TrackType.DATE_DISPLAY_ON_CHANGE)
                if (viewModel.originalCountdownData?.isReminderOn != countdownData.isReminderOn)
                    trackEvent(countdownData, TrackType.REMINDER_ON_CHANGE)
            } else {
                // Without a loaded countdown, the edits are saved as a new one, with createDate
                // set now.
                countdownData.createDate = Date().time
                viewModel.createCountdown(countdownData)
                trackEvent(countdownData, TrackType.NEW_COUNTDOWN)
            }
        }
    }
}
