/*
 * Draws an analog clock face: a dial plus hour and minute hands that the canvas rotates to match
 * the current time in a chosen zone, or in the system default zone when none is chosen. The init
 * block loads the dial and hand drawables from layout attributes or built-in defaults and builds
 * mClock. Attaching the view starts a tick loop in mTickRunnable, which is also rerun by onAlarm.
 * Each run works out the delay to the next tick, hands it to the alarm scheduler, recomputes
 * mHours, mMinutes and mSeconds, and invalidates. onDraw reads those angles and the shared
 * mNeedsRedraw flag to decide whether drawable bounds must be recentred. The TintHolder objects
 * keep tint settings so that drawables loaded later get the same tint.
 */
package com.taltato.cardwidget

import alarm.AlarmScheduler
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.hearthstone.R
import java.time.Clock
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Formatter
import java.util.Locale
import app.common.ResourceIds

class AodAnalogClock @SuppressLint("UseCompatLoadingForDrawables") @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes), AlarmManager.OnAlarmListener {
    val dialTintBlendMode: BlendMode?
        get() = mDialTint.blendMode
    val dialTintList: ColorStateList?
        get() = mDialTint.tintList
    val hourHandTintBlendMode: BlendMode?
        get() = mHourHandTint.blendMode
    val hourHandTintList: ColorStateList?
        get() = mHourHandTint.tintList
    val minuteHandTintBlendMode: BlendMode?
        get() = mMinuteHandTint.blendMode
    val minuteHandTintList: ColorStateList?
        get() = mMinuteHandTint.tintList
    /**
     * Returns null when no zone was set or parsed, which DateUtils.formatDateRange treats as the
     * default zone when building the content description.
     */
    val timeZone: String?
        get() = if (mZone != null) mZone!!.id else null
    /**
     * Set whenever time, size or a drawable changes, and cleared by onDraw, which recomputes
     * drawable bounds only while the flag is set.
     */
    private var mNeedsRedraw = false
    /**
     * Built by updateZone; now() and refreshTime dereference it without a check, so updateZone
     * must run before either of them (init does this).
     */
    private var mClock: Clock? = null

    private var mSecondHand: Drawable? = null
    /**
     * Guards against starting the tick loop twice and makes a queued run do nothing after the view
     * is detached.
     */
    private var mTicking = false
    /**
     * Fractional hand positions, e.g. at 10:15:42.5 seconds is 42.5, minutes is 15 + 42.5/60 =
     * 15.7083 and hours is 10 + 15.7083/60 = 10.2618.
     */
    private var mSeconds = 0f
    private var mMinutes = 0f
    private var mHours = 0f
    private val mTickRate = -1
    /**
     * One holder per drawable, so each part keeps its own tint list and blend mode across
     * replacements.
     */
    private val mHourHandTint: TintHolder = TintHolder()
    private val mMinuteHandTint: TintHolder = TintHolder()
    private val mSecondHandTint: TintHolder = TintHolder()
    private val mDialTint: TintHolder = TintHolder()
    /**
     * Runs once per tick: it computes how long to wait, schedules the next wake-up, then updates
     * the hand angles and requests a redraw.
     */
    private val mTickRunnable = Runnable {
        if (mTicking) {
            val now = now()
            val time = now.atZone(mClock!!.zone)
            val ldt = time.toLocalTime()
            var millis: Long
            if (mSecondHand != null && mTickRate > 0) {
                // Delay until the next second-hand tick
                val ms = Duration.ofNanos(ldt.getNano().toLong()).toMillis()
                val tickMillis = 1000.toDouble() / mTickRate
                millis = Math.round(tickMillis - Math.round(ms % tickMillis))
                if (millis <= 0) {
                    millis = Math.round(tickMillis)
                }
            } else {
                // Delay until the start of the next minute
                val millisToNextTick =
                    Duration.between(now, time.plusMinutes(1).withSecond(0).toInstant())
                        .toMillis()
                millis =
                    if (millisToNextTick <= 0)
                        // A delay that is zero or negative becomes a full minute, so the scheduler
                        // is never handed a non-positive delay.
                        Duration.ofMinutes(1L)
                            .toMillis()
                    else
                        millisToNextTick

            }
            // Without an AlarmManager the helper is null, so this run still updates the hands, but
            // no next tick is scheduled.
            mAlarmHelper?.let { alarmHelper ->
                alarmHelper.schedule(millis, AlarmManager.RTC)
            }
            updateHands(ldt, now.toEpochMilli())
            invalidate()
        }
    }

    private var mDial: Drawable? = null
    private var mHourHand: Drawable? = null
    private var mMinuteHand: Drawable? = null
    private var mZone: ZoneId? = null
    private var mDialWidth = 0
    private var mDialHeight = 0
    private var mAlarmManager: AlarmManager? = null
    /**
     * Created only when the system alarm service is available; the view itself is passed in as the
     * alarm listener.
     */
    private var mAlarmHelper: AlarmScheduler? = null

    init {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.AodAnalogClock, defStyleAttr, defStyleRes)
        // Stores the resolved attribute data on the view so that tools that inspect views can show
        // where each value came from.
        saveAttributeDataForStyleable(
            context,
            R.styleable.AodAnalogClock,
            attrs,
            array,
            defStyleAttr,
            defStyleRes
        )
        // Maps each attribute found in the set to its index
        val attrIndices = ResourcesHelper.mapAttributeIndices(
            attrs,
            mapOf(
                ResourcesHelper.getAttrResourceId(context, "aod_dial") to R.attr.aod_dial,
                ResourcesHelper.getAttrResourceId(context, "aod_hand_hour") to R.attr.aod_hand_hour,
                ResourcesHelper.getAttrResourceId(context, "aod_hand_minute") to R.attr.aod_hand_minute,
                ResourcesHelper.getAttrResourceId(context, "aod_timeZone") to R.attr.aod_timeZone
            )
        )
        // A dial or hand attribute that resolves to no drawable falls back to the matching
        // built-in drawable.
        for ((key, value) in attrIndices) {
            when (key) {
                R.attr.aod_dial -> {
                    mDial = ResourcesHelper.getDrawableFromAttr(context, attrs, value)
                        ?: context.getDrawable(ResourceIds.getDrawableId("clock_dial"))
                }
                R.attr.aod_hand_hour -> {
                    mHourHand = ResourcesHelper.getDrawableFromAttr(context, attrs, value)
                        ?: context.getDrawable(ResourceIds.getDrawableId("clock_hand_hour"))
                }
                R.attr.aod_hand_minute -> {
                    mMinuteHand = ResourcesHelper.getDrawableFromAttr(context, attrs, value)
                        ?: context.getDrawable(ResourceIds.getDrawableId("clock_hand_minute"))
                }
                R.attr.aod_timeZone -> {
                    // An unparseable zone id gives null, which updateZone turns into the system
                    // default zone.
                    mZone = parseZone(ResourcesHelper.getStringFromAttr(context, attrs, value))
                }
            }
        }
        // A dial or hand that the layout leaves out gets the built-in drawable as well.
        mDial = mDial ?: context.getDrawable(ResourceIds.getDrawableId("clock_dial"))
        mHourHand = mHourHand ?: context.getDrawable(ResourceIds.getDrawableId("clock_hand_hour"))
        mMinuteHand = mMinuteHand ?: context.getDrawable(ResourceIds.getDrawableId("clock_hand_minute"))
        // Must run before any time is read, because now() relies on mClock being non-null.
        updateZone()
        // Stays -1 when no dial exists; onMeasure sizes the view from these cached values.
        mDialWidth = mDial?.intrinsicWidth ?: -1
        mDialHeight = mDial?.intrinsicHeight ?: -1
        mAlarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (mAlarmManager != null) {
            mAlarmHelper = AlarmScheduler(mAlarmManager!!, this, "AodAnalogClock", handler)
        }
    }

    protected fun now(): Instant {
        return mClock!!.instant()
    }

    protected fun refreshTime() {
        val now = now()
        val time = now.atZone(mClock!!.zone)
        updateHands(time.toLocalTime(), now.toEpochMilli())
    }

    /**
     * Clock.systemDefaultZone captures the default zone when it is called, so this is rerun when
     * the view becomes visible to pick up a changed system zone.
     */
    private fun updateZone() {
        mClock =
            if (mZone == null) Clock.systemDefaultZone() else Clock.system(
                mZone
            )
    }

    /**
     * Cancelling the helper drops the pending wake-up, and clearing the flag makes any run already
     * queued return without doing anything.
     */
    private fun stopTicking() {
        if (mTicking) {
            mAlarmHelper?.cancel()
            mTicking = false
        }
    }

    /**
     * Takes the local time for the hand angles and the epoch millis only for the accessibility
     * text.
     */
    private fun updateHands(localTime: LocalTime, timeMillis: Long) {
        val oldHours = mHours
        val oldMinutes = mMinutes
        mSeconds = localTime.second + localTime.nano / 1000000000f
        // Snap the seconds to the tick rate
        mSeconds = if (mTickRate > 0) {
            Math.round(mSeconds * mTickRate).toFloat() / mTickRate
        } else {
            mSeconds
        }
        mMinutes = localTime.minute + mSeconds / 60f
        mHours = localTime.hour + mMinutes / 60f
        mNeedsRedraw = true
        // The content description is reformatted only when the integer hour or minute changes, not
        // on every tick.
        if (oldHours.toInt() != mHours.toInt() || oldMinutes.toInt() != mMinutes.toInt()) {
            updateContentDescription(timeMillis)
        }
    }

    private fun updateTicking(ticking: Boolean) {
        if (ticking) {
            startTicking()
        } else {
            stopTicking()
        }
    }

    /**
     * The flag is set before the first run because mTickRunnable does nothing while mTicking is
     * false.
     */
    private fun startTicking() {
        if (!mTicking) {
            mTicking = true
            mTickRunnable.run()
        }
    }

    private fun updateContentDescription(timeInMillis: Long) {
        // The time is always formatted in 24-hour form, e.g. "14:05", in the default locale.
        val flags = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_24HOUR
        val timeZone = this.timeZone
        val builder = DateUtils.formatDateRange(
            context,
            Formatter(
                StringBuilder(50),
                Locale.getDefault()
            ), timeInMillis, timeInMillis, flags, timeZone
        )
        contentDescription = builder.toString()
    }

    override fun onAlarm() {
        Log.i("AodAnalogClock", "Call onAlarm, time = ${System.currentTimeMillis()}")
        mTickRunnable.run()
    }

    /**
     * Attaching starts the tick loop and detaching stops it, so alarms are pending only while the
     * view is in a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateTicking(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateTicking(false)
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Consumes the flag once per draw, so bounds are recomputed on this pass only.
        val changed = mNeedsRedraw
        if (changed) {
            mNeedsRedraw = false
        }
        val availableWidth = width
        val availableHeight = height
        val x = availableWidth / 2
        val y = availableHeight / 2
        val dial = mDial
        val dialWidth = dial!!.intrinsicWidth
        val dialHeight = dial.intrinsicHeight
        var scaled = false
        // With a 200x300 view and a 400x400 dial the scale is min(0.5, 0.75) = 0.5, applied around
        // the view centre so the whole dial fits.
        if (availableWidth < dialWidth || availableHeight < dialHeight) {
            val scale = Math.min(
                availableWidth.toFloat() / dialWidth,
                availableHeight.toFloat() / dialHeight
            )
            canvas.save()
            canvas.scale(scale, scale, x.toFloat(), y.toFloat())
            scaled = true
        }
        if (changed) {
            // The bounds are centred on the view centre using integer halves, so with x = 100 and
            // a 400-wide dial they run from -100 to 300 before scaling.
            dial.setBounds(
                x - (dialWidth / 2),
                y - (dialHeight / 2),
                x + (dialWidth / 2),
                y + (dialHeight / 2)
            )
        }
        dial.draw(canvas)
        canvas.save()
        // The hour angle is hours / 12 of a full turn, e.g. 10.2618 gives about 307.9 degrees, and
        // the rotation is undone by the restore below.
        canvas.rotate(mHours / 12.0f * 360.0f, x.toFloat(), y.toFloat())
        val hourHand = mHourHand
        if (changed) {
            val w = hourHand!!.intrinsicWidth
            val h = hourHand.intrinsicHeight
            hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2))
        }
        hourHand!!.draw(canvas)
        canvas.restore()
        canvas.save()
        // The minute angle is minutes / 60 of a full turn, e.g. 15.7083 gives about 94.25 degrees.
        canvas.rotate(mMinutes / 60.0f * 360.0f, x.toFloat(), y.toFloat())
        val minuteHand = mMinuteHand
        if (changed) {
            val w = minuteHand!!.intrinsicWidth
            val h = minuteHand.intrinsicHeight
            minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2))
        }
        minuteHand!!.draw(canvas)
        canvas.restore()
        val secondHand = mSecondHand
        if (secondHand != null && mTickRate > 0) {
            canvas.save()
            canvas.rotate(mSeconds / 60.0f * 360.0f, x.toFloat(), y.toFloat())
            if (changed) {
                val w = secondHand.intrinsicWidth
                val h = secondHand.intrinsicHeight
                secondHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2))
            }
            secondHand.draw(canvas)
            canvas.restore()
        }
        // Balances the save made before scaling, so the canvas is left as it was received.
        if (scaled) {
            canvas.restore()
        }
    }

    /**
     * With a 400x400 dial and an AT_MOST width of 300, scaleX is 0.75 and scaleY stays 1, so the
     * view asks for 300x300 and resolveSizeAndState then fits that to each spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var scaleX = 1.0f
        var scaleY = 1.0f
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < mDialWidth) {
            scaleX = widthSize.toFloat() / mDialWidth
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < mDialHeight) {
            scaleY = heightSize.toFloat() / mDialHeight
        }
        val scale = Math.min(scaleX, scaleY)
        setMeasuredDimension(
            resolveSizeAndState(
                (mDialWidth * scale).toInt(),
                widthMeasureSpec, 0
            ),
            resolveSizeAndState(
                (mDialHeight * scale).toInt(),
                heightMeasureSpec, 0
            )
        )
    }

    /**
     * A new size moves the centre, so the bounds of every drawable must be recomputed on the next
     * draw.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mNeedsRedraw = true
    }

    /**
     * Becoming visible rebuilds the clock and hand positions at once rather than waiting for the
     * next tick.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            updateZone()
            refreshTime()
        }
    }

    /**
     * The cached dial size is updated so that the next measure pass uses the new drawable, and any
     * tint already set is reapplied.
     */
    fun setDial(icon: Icon) {
        mDial = icon.loadDrawable(context)
        if (mDial != null) {
            mDialWidth = mDial!!.intrinsicWidth
            mDialHeight = mDial!!.intrinsicHeight
            if (mDialTint.isTintEnabled() || mDialTint.isBlendModeEnabled()) {
                mDial = mDialTint.applyTint(mDial)
            }
            mNeedsRedraw = true
            invalidate()
        }
    }

    /**
     * Enables the blend mode and reapplies it to the current dial; the change shows on the next
     * draw.
     */
    fun setDialTintBlendMode(blendMode: BlendMode?) {
        with(mDialTint) {
            this.blendMode = blendMode
            setBlendModeEnabled(true)
        }
        mDial = mDialTint.applyTint(mDial)
    }

    fun setDialTintList(tint: ColorStateList?) {
        with(mDialTint) {
            tintList = tint
            setTintEnabled(true)
        }

        mDial = mDialTint.applyTint(mDial)
    }

    /**
     * A tint set earlier is reapplied to the newly loaded hand so that replacing the drawable does
     * not drop it.
     */
    fun setHourHand(icon: Icon) {
        mHourHand = icon.loadDrawable(context)
        if (mHourHandTint.isTintEnabled() || mHourHandTint.isBlendModeEnabled()) {
            mHourHand = mHourHandTint.applyTint(mHourHand)
        }
        mNeedsRedraw = true
        invalidate()
    }

    fun setHourHandTintBlendMode(blendMode: BlendMode?) {
        with(mHourHandTint) {
            this.blendMode = blendMode
            setBlendModeEnabled(true)
        }
        mHourHand = mHourHandTint.applyTint(mHourHand)
    }

    fun setHourHandTintList(tint: ColorStateList?) {
        with(mHourHandTint) {
            tintList = tint
            setTintEnabled(true)
        }
        mHourHand = mHourHandTint.applyTint(mHourHand)
    }

    fun setMinuteHand(icon: Icon) {
        mMinuteHand = icon.loadDrawable(context)
        if (mMinuteHandTint.isTintEnabled() || mMinuteHandTint.isBlendModeEnabled()) {
            mMinuteHand = mMinuteHandTint.applyTint(mMinuteHand)
        }
        mNeedsRedraw = true
        invalidate()
    }

    fun setMinuteHandTintBlendMode(blendMode: BlendMode?) {
        with(mMinuteHandTint) {
            this.blendMode = blendMode
            setBlendModeEnabled(true)
        }
        mMinuteHand = mMinuteHandTint.applyTint(mMinuteHand)
    }

    fun setMinuteHandTintList(tint: ColorStateList?) {
        with(mMinuteHandTint) {
            tintList = tint
            setTintEnabled(true)
        }
        mMinuteHand = mMinuteHandTint.applyTint(mMinuteHand)
    }

    /**
     * Reparses the zone, rebuilds the clock and recomputes the hands right away; an invalid id
     * falls back to the default zone.
     */
    fun setTimeZone(timeZone: String) {
        mZone = parseZone(timeZone)
        updateZone()
        refreshTime()
    }

    /**
     * Stores a tint list and blend mode with separate enabled flags, so only the settings that
     * were actually set get applied.
     */
    private inner class TintHolder {
        fun isBlendModeEnabled(): Boolean {
            return mBlendModeEnabled
        }

        fun isTintEnabled(): Boolean {
            return mTintEnabled
        }

        var tintList: ColorStateList? = null
        var blendMode: BlendMode? = null

        fun setBlendModeEnabled(enabled: Boolean) {
            mBlendModeEnabled = enabled
        }

        fun setTintEnabled(enabled: Boolean) {
            mTintEnabled = enabled
        }

        private var mTintEnabled = false
        private var mBlendModeEnabled = false
        /**
         * mutate gives the drawable its own state, so tinting it does not change other drawables
         * loaded from the same resource.
         */
        fun applyTint(drawable: Drawable?): Drawable? {
            if (drawable == null) return null

            return drawable.mutate().apply {
                if (mTintEnabled) {
                    setTintList(this@TintHolder.tintList)
                }
                if (mBlendModeEnabled) {
                    setTintBlendMode(this@TintHolder.blendMode)
                }
                // Copies the view's current drawable state so that a state-dependent tint list
                // picks the colour for that state.
                if (drawable.isStateful) {
                    state = drawableState
                }
            }
        }
    }

    companion object {
        /**
         * Returns null for a null id or for an id that ZoneId.of rejects, logging a warning in the
         * second case.
         */
        private fun parseZone(id: String?): ZoneId? {
            if (id == null) {
                return null
            }
            try {
                return ZoneId.of(id)
            } catch (ex: DateTimeException) {
                Log.w("AodAnalogClock", "Failed to parse time zone from $id", ex)
            }
            return null
        }
    }
}
