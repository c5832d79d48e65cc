/*
 * A TextView that shows the current time as text, with a matching content description. The 12- and
 * 24-hour patterns and an optional time zone come from layout attributes, or from the locale's
 * best pattern when absent. updateFormats picks the active pattern from the system 24-hour
 * setting, and updateText formats the current time with it. Ticking starts on attach by running
 * tickRunnable and stops on detach by cancelling alarmTicker. onAlarm runs the same runnable, and
 * the companion functions expose the private state to outside callers.
 */
package com.taltato.cardwidget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.icu.text.DateTimePatternGenerator
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.hearthstone.R
import alarm.AlarmScheduler
import service.binder.PatternHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@SuppressLint("AppCompatCustomView")
class AodTextClock
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : TextView(context, attrs, defStyleAttr, defStyleRes), AlarmManager.OnAlarmListener {
    // Stays null when the alarm service lookup does not return an AlarmManager; alarmTicker is
    // then never created and cancelling is skipped.
    private var alarmManager: AlarmManager? = null
    private var alarmTicker: AlarmScheduler? = null
    // Active pattern chosen by updateFormats from the 12- or 24-hour fields; updateText reads it
    // for every refresh.
    private var format: CharSequence? = null
    private var format12Hour: String? = null
    private var format24Hour: String? = null
    private var formatHasSeconds: Boolean = false
    private var contentDescriptionFormat: CharSequence? = null
    private var contentDescription12Hour: String? = null
    private var contentDescription24Hour: String? = null
    private var timeZone: String? = null
    private var autoLocaleEnabled: Boolean = false
    private var ticking: Boolean = false
    // Holds the configured zone for formatting; updateTimeZone replaces it, and initialize() runs
    // that from init, so it is set before any other method reads it.
    private lateinit var mTime: Calendar
    private var showCurrentUserTime: Boolean = false
    private var updatePending: Boolean = false
    private val tickRunnable: Runnable = AodTextClockTicker(this)

    init {
        // Attribute ids resolved by name, paired with this module's attribute ids
        val attrIndices = mapOf(
            ResourcesHelper.getAttrResourceId(context, "clockFormat12Hour") to R.attr.clockFormat12Hour,
            ResourcesHelper.getAttrResourceId(context, "clockFormat24Hour") to R.attr.clockFormat24Hour,
            ResourcesHelper.getAttrResourceId(context, "clockTimeZone") to R.attr.clockTimeZone
        )
        // Only attributes present in the layout are assigned; the others stay null and
        // initialize() fills the two patterns with locale defaults.
        val mappedIndices = ResourcesHelper.mapAttributeIndices(attrs, attrIndices)
        for ((key, index) in mappedIndices) {
            when (key) {
                R.attr.clockFormat12Hour -> format12Hour = ResourcesHelper.getStringFromAttr(context, attrs, index)
                R.attr.clockFormat24Hour -> format24Hour = ResourcesHelper.getStringFromAttr(context, attrs, index)
                R.attr.clockTimeZone -> timeZone = ResourcesHelper.getStringFromAttr(context, attrs, index)
            }
        }
        initialize()
    }

    // An ICU skeleton lists fields without order or punctuation; the generator returns the
    // locale's arrangement, so "hm" yields a 12-hour hour:minute pattern and "Hm" a 24-hour one.
    private fun getBestPattern(skeleton: String): String {
        val locale = context.resources.configuration.locale
        return DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton)
    }

    private fun initialize() {
        if (format12Hour == null) {
            format12Hour = getBestPattern("hm")
        }
        if (format24Hour == null) {
            format24Hour = getBestPattern("Hm")
        }
        updateTimeZone(timeZone)
        updateFormats()
        val applicationContextSystemService = context.applicationContext.getSystemService("alarm")
        alarmManager = if (applicationContextSystemService is AlarmManager) applicationContextSystemService else null
        if (alarmManager != null) {
            // Built only after the null check, so alarmTicker is non-null exactly when
            // alarmManager is.
            alarmTicker = AlarmScheduler(alarmManager!!, this, "AodTextClock", handler)
        }
    }

    private fun is24HourFormat(): Boolean = DateFormat.is24HourFormat(context)

    // The preferred pattern wins, then the other mode's, then a locale default. For example, with
    // 24-hour on, format24Hour null and format12Hour "h:mm", format becomes "h:mm". The
    // description format falls back to format itself when both description patterns are null.
    private fun updateFormats() {
        if (is24HourFormat()) {
            format = firstNonNull(format24Hour, format12Hour, getBestPattern("Hm"))
            contentDescriptionFormat = firstNonNull(contentDescription24Hour, contentDescription12Hour, format)
        } else {
            format = firstNonNull(format12Hour, format24Hour, getBestPattern("hm"))
            contentDescriptionFormat = firstNonNull(contentDescription12Hour, contentDescription24Hour, format)
        }
        formatHasSeconds = PatternHelper.hasSeconds(format)
    }


    private fun updateTimeZone(timeZone: String?) {
        // A null zone means the device default at the moment of the call.
        mTime = if (timeZone != null) {
            Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        } else {
            Calendar.getInstance()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateTicking(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateTicking(false)
    }

    // Becoming visible re-reads the zone and formats, so a change to the 24-hour setting or the
    // default zone made while hidden shows at once.
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            updateTimeZone(timeZone)
            updateFormats()
            updateText()
        }
    }

    override fun onAlarm() {
        Log.i("AodTextClock", "Call onAlarm, time = " + System.currentTimeMillis() + ", Pre text = " + text)
        tickRunnable.run()
    }

    private fun updateText() {
        mTime.timeInMillis = System.currentTimeMillis()
        // English is used unless auto locale is enabled, so month and am/pm names stay fixed
        // regardless of device language.
        val locale = if (autoLocaleEnabled) Locale.getDefault() else Locale.ENGLISH
        val simpleDateFormat = SimpleDateFormat(format.toString(), locale)
        // The formatter would otherwise use the default zone; copying the calendar's zone makes a
        // configured zone take effect.
        simpleDateFormat.timeZone = mTime.timeZone
        text = simpleDateFormat.format(System.currentTimeMillis())
        contentDescription = DateFormat.format(contentDescriptionFormat, mTime)
        Log.i("AodTextClock", "Call onTimeChanged, time = " + mTime.getTimeInMillis() + ", text = " + text)
    }

    // Only state transitions act: a second attach while ticking does not rerun the runnable, and
    // detach cancels only when ticking.
    private fun updateTicking(isVisible: Boolean) {
        if (!ticking && isVisible) {
            ticking = true
            tickRunnable.run()
        } else if (ticking && !isVisible) {
            ticking = false
            if (alarmTicker != null) {
                alarmTicker!!.cancel()
            }
        }
    }

    fun getFormat(): CharSequence? = format

    fun getFormat12Hour(): CharSequence? = format12Hour

    fun getFormat24Hour(): CharSequence? = format24Hour

    fun setAutoLocaleEnable(enable: Boolean) {
        autoLocaleEnabled = enable
        updateText()
    }

    fun setContentDescriptionFormat12Hour(charSequence: CharSequence?) {
        contentDescription12Hour = charSequence?.toString()
        updateFormats()
        updateText()
    }

    fun setContentDescriptionFormat24Hour(pattern: String?) {
        contentDescription24Hour = pattern
        updateFormats()
        updateText()
    }

    fun setFormat12Hour(charSequence: CharSequence?) {
        format12Hour = charSequence?.toString()
        updateFormats()
        updateText()
    }

    fun setFormat24Hour(charSequence: CharSequence?) {
        format24Hour = charSequence?.toString()
        updateFormats()
        updateText()
    }

    fun setShowCurrentUserTime(show: Boolean) {
        showCurrentUserTime = show
        updateFormats()
        updateText()
    }

    // Formats are not recomputed here, because only the zone changed.
    fun setTimeZone(zoneId: String?) {
        timeZone = zoneId
        updateTimeZone(zoneId)
        updateText()
    }

    // Static accessors that give code outside the class access to private state and to updateText.
    companion object {
        private fun firstNonNull(sequence: CharSequence?, sequence2: CharSequence?, sequence3: CharSequence?): CharSequence? {
            return sequence ?: sequence2 ?: sequence3
        }

        fun refreshText(aodTextClock: AodTextClock) {
            aodTextClock.updateText()
        }

        fun isTicking(aodTextClock: AodTextClock): Boolean = aodTextClock.ticking

        fun getAlarmTicker(aodTextClock: AodTextClock): AlarmScheduler? = aodTextClock.alarmTicker

        fun formatHasSeconds(aodTextClock: AodTextClock): Boolean = aodTextClock.formatHasSeconds

        fun isUpdatePending(aodTextClock: AodTextClock) : Boolean = aodTextClock.updatePending

        fun getTime(aodTextClock: AodTextClock): Calendar = aodTextClock.mTime
    }
}
