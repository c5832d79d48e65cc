/*
 * Drives a three-page pager of step statistics: a walking-progress page, a page of today's and
 * seven-day step totals, and a monthly calendar page. The page type is chosen by position alone,
 * and each holder reads the adapter's shared styling fields (scale ratios, colors, shapes, text,
 * figure drawable) when it is built, so callers set them before the first layout. Sticker settings
 * are kept per page and applied on the next bind. The walking page reads the WalkingData at index
 * 0 and changes its flags (isJustWalking, refreshProgress, lastWalkPercent) as it animates the
 * figure and progress bar, so that data object also carries animation state from one bind to the
 * next.
 */
package com.taltato.hearthstone.pedometer.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.taltato.cardservice.brarefen.sticker.StickerView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.DigitalData
import com.taltato.hearthstone.pedometer.bean.MonthStepsData
import com.taltato.hearthstone.pedometer.bean.PedometerData
import com.taltato.hearthstone.pedometer.bean.WalkingData
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import kotlinx.coroutines.launch
import unnamed.AppDispatchers
import app.pedometer.tracking.ActivityPermissionHelper
import java.text.DecimalFormat

class PedometerViewPagerAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Sticker settings for each page; null hides that page's sticker on the next bind. Setting
     * them does not notify the adapter.
     */
    private var digitalStickerInfo: DaldaLioStickerInfo? = null
    private var calendarStickerInfo: DaldaLioStickerInfo? = null
    private var walkingStickerInfo: DaldaLioStickerInfo? = null
    /**
     * The index decides the page: 0 is walking, 1 digital, 2 and above calendar. walkingData
     * expects a WalkingData at index 0.
     */
    var pedometerDataList: MutableList<PedometerData> = ArrayList()
    /**
     * Read inside each bind's coroutine when it runs, not when bindData is called.
     */
    var isStickerViewVisible = false
    /**
     * The value 1 marks the always-on-display mode (see isAod), in which the walking figure does
     * not animate.
     */
    var containerType: Int = 0
    /**
     * Multiplies design units into pixels. Holders read the ratios in their init blocks, so
     * changing them later does not resize holders already built; only the calendar re-reads
     * widthRatio on each bind.
     */
    var widthRatio: Float = 0f
    var heightRatio: Float = 0f
    /**
     * Becomes the walking figure's background. startWalking casts that background to
     * AnimationDrawable, so it must be set before the walking holder is created.
     */
    var bgHuman: AnimationDrawable? = null
    /**
     * The walking holder most recently bound, assigned in onBindViewHolder.
     */
    var walkingViewHolder: PedometerWalkingViewHolder? = null
    /**
     * Set once on the digital page's labels in the holder's init.
     */
    var totalTodayDesStr: String? = null
    var sevenDayAverageDesStr: String? = null
    /**
     * When null, the calendar view keeps its own shape for that state.
     */
    var currentDayShape: Int? = null
    var goalNotReachedShape: Int? = null
    var goalReachedShape: Int? = null
    /**
     * -1 is 0xFFFFFFFF as an ARGB int, which is opaque white until a caller assigns a color.
     */
    var goalNotReachedColor: Int = -1
    var goalReachedColor: Int = -1
    var currentDayColor: Int = -1
    var weeklyDesColor: Int = -1
    var commonTextColor = -1
    var leftCircleColor = -1
    var rightDotColor = -1

    /**
     * Groups thousands with the default locale's separator, e.g. 12345 formats as "12,345" under
     * an English locale.
     */
    private val digitalFormat: DecimalFormat =
        DecimalFormat().apply {
            applyPattern("#,###")
        }

    companion object {
        const val TAG = "PedometerAdapter"
        const val PEDOMETER_WALKING_VIEW = 0
        const val PEDOMETER_DIGITAL_VIEW = 1
        const val PEDOMETER_CALENDAR_VIEW = 2
        /**
         * The percent at which the figure is parked once the goal is reached.
         */
        private const val FLOAT_50 = 50f
        private const val MARK_PERCENT = "%"
        /**
         * Design-space sizes that the width or height ratio scales to pixels.
         */
        private const val DESIGN_TOTAL_WIDTH = 172
        private const val DESIGN_COMMON_MARGIN = 16
        private const val DESIGN_PERCENT_MARGIN_TOP = 16
        private const val DESIGN_LEFT_GAP = 8
        private const val DESIGN_HUMAN_WIDTH = 24
        private const val DESIGN_HUMAN_HEIGHT = 36
        private const val DESIGN_WALKING_PROGRESS_HEIGHT = 4
        /**
         * Used both as the length of the progress animations and as the delay before the frame
         * animation stops, so the figure stops walking when the bar stops moving.
         */
        private const val FRAME_ANIM_EXECUTION_CYCLE = 5050L
    }

    /**
     * Position 3 or higher also maps to the calendar page, so onCreateViewHolder's throwing branch
     * is not reached through this method.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> PEDOMETER_WALKING_VIEW
            1 -> PEDOMETER_DIGITAL_VIEW
            2 -> PEDOMETER_CALENDAR_VIEW
            else -> PEDOMETER_CALENDAR_VIEW
        }
    }

    /**
     * Null when the list is empty or index 0 holds another PedometerData type. Each read goes back
     * to the current list, so a list replaced by updateAllData is seen at once.
     */
    val walkingData: WalkingData?
        get() {
            return if (pedometerDataList.size > 0 && pedometerDataList[0] is WalkingData) {
                pedometerDataList[0] as WalkingData
            } else {
                null
            }
        }

    val isAod: Boolean
        get() = containerType == 1

    override fun getItemCount(): Int {
        return pedometerDataList.size
    }

    /**
     * The walking holder takes no data argument and reads walkingData itself. The other two get
     * the list element at their position and ignore it unless it has the expected subtype.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            PEDOMETER_WALKING_VIEW -> {
                walkingViewHolder = holder as PedometerWalkingViewHolder
                walkingViewHolder?.bindData()
            }
            PEDOMETER_DIGITAL_VIEW -> {
                val digitalData = pedometerDataList[position]
                val digitalVH = holder as PedometerDigitalViewHolder
                digitalVH.bindData(digitalData)
            }
            PEDOMETER_CALENDAR_VIEW -> {
                val monthStepsData = pedometerDataList[position]
                val calendarViewHolder = holder as PedometerCalendarViewHolder
                calendarViewHolder.bindData(monthStepsData)
            }
        }
    }

    /**
     * Each page inflates with a LayoutInflater cloned for the adapter's own context, so resources
     * resolve against that context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        CardLabLogger.infoTagged(
            TAG,
            "Inflate layout begin, layoutId = ${R.layout.pedometer_walking}, targetContext pkg = ${context.packageName}, classLoader = ${context.classLoader.hashCode()}"
        )

        return when (viewType) {
            PEDOMETER_WALKING_VIEW -> {
                val inflater = LayoutInflater.from(context).cloneInContext(context)
                val view = inflater.inflate(R.layout.pedometer_walking, parent, false)
                PedometerWalkingViewHolder(view)
            }
            PEDOMETER_DIGITAL_VIEW -> {
                val inflater = LayoutInflater.from(context).cloneInContext(context)
                val view = inflater.inflate(R.layout.item_share_pedometer_page2, parent, false)
                PedometerDigitalViewHolder(view)
            }
            PEDOMETER_CALENDAR_VIEW -> {
                val inflater = LayoutInflater.from(context).cloneInContext(context)
                val view = inflater.inflate(R.layout.item_share_pedometer_page3, parent, false)
                PedometerCalendarViewHolder(view)
            }
            else -> throw Exception("PedometerViewPagerAdapter no such viewType!!!")
        }
    }

    fun setCalendarStickerInfo(info: DaldaLioStickerInfo?) {
        CardLabLogger.debugTagged(TAG, "setCalendarStickerInfo $info")
        calendarStickerInfo = info
    }

    fun setDigitalStickerInfo(info: DaldaLioStickerInfo?) {
        CardLabLogger.debugTagged(TAG, "setDigitalStickerInfo $info")
        digitalStickerInfo = info
    }

    /**
     * Matches sticker ids "0", "1" and "2" to the walking, digital and calendar pages. A null
     * list, or no entry with that id, clears that page's sticker.
     */
    fun setShareStickerInfo(infoList: List<DaldaLioStickerInfo>?) {
        CardLabLogger.debugTagged(TAG, "setShareStickerInfo $infoList")
        walkingStickerInfo = infoList?.firstOrNull { it.id == "0" }
        digitalStickerInfo = infoList?.firstOrNull { it.id == "1" }
        calendarStickerInfo = infoList?.firstOrNull { it.id == "2" }
    }

    fun setShareStickerViewVisible(visible: Boolean) {
        CardLabLogger.debugTagged(TAG, "setShareStickerViewVisible $visible")
        isStickerViewVisible = visible
    }

    fun setWalkingStickerInfo(info: DaldaLioStickerInfo?) {
        CardLabLogger.debugTagged(TAG, "setWalkingStickerInfo $info")
        walkingStickerInfo = info
    }

    /**
     * Keeps the given list itself as the backing list. It refreshes the visible page at once and
     * defers the other two pages to the next animation frame of view. If view is null, or
     * currentPosition is not 0 to 2, only currentPosition is refreshed.
     */
    fun updateAllData(
        currentPosition: Int,
        pedometerDatas: MutableList<PedometerData>,
        view: View?
    ) {
        CardLabLogger.debugTagged(TAG, "updateAllData")
        this.pedometerDataList = pedometerDatas
        notifyItemChanged(currentPosition)
        when (currentPosition) {
            0 -> {
                view?.postOnAnimation {
                    notifyItemChanged(1)
                    notifyItemChanged(2)
                }
            }
            1 -> {
                view?.postOnAnimation {
                    notifyItemChanged(0)
                    notifyItemChanged(2)
                }
            }
            2 -> {
                view?.postOnAnimation {
                    notifyItemChanged(0)
                    notifyItemChanged(1)
                }
            }
        }
    }

    /**
     * Overwrites the first n entries in place and keeps the rest. For example, a two-item list
     * replaces the walking and digital entries and leaves the calendar entry at index 2 as it was.
     * The backing list must already hold at least n entries, otherwise the set throws.
     */
    fun updateDataExcludeMonthStepsList(pedometerDatas: List<PedometerData>) {
        CardLabLogger.debugTagged(TAG, "updateDataExcludeMonthStepsList")
        pedometerDatas.forEachIndexed { index, data ->
            pedometerDataList[index] = data
        }
        notifyItemRangeChanged(0, pedometerDatas.size)
    }

    /**
     * Positions at or past the end are ignored rather than appended.
     */
    fun updateItemChanged(position: Int, data: PedometerData) {
        if (position >= pedometerDataList.size) {
            return
        }
        pedometerDataList[position] = data
        notifyItemChanged(position)
    }

    /**
     * Shows today's steps and the seven-day average, each with its goal percentage.
     */
    inner class PedometerDigitalViewHolder(itemView: View) : ViewHolder(itemView) {
        private val todayStepsValue: TextView? =
            itemView.findViewById(R.id.today_steps_value_txt)
        private val todayStepsDes: TextView? =
            itemView.findViewById(R.id.today_steps_des_txt)
        private val todayStepsReachPercent: TextView? =
            itemView.findViewById(R.id.today_steps_reach_percent_txt)
        private val sevenDayAverageValue: TextView? =
            itemView.findViewById(R.id.seven_day_average_value_txt)
        private val sevenDayAverageReachPercent: TextView? =
            itemView.findViewById(R.id.seven_day_average_reach_percent_txt)
        private val sevenDayAverageDes: TextView? =
            itemView.findViewById(R.id.seven_day_average_des_txt)
        private val todayStepsLayout: LinearLayout? =
            itemView.findViewById(R.id.ll_today_steps)
        private val sevenDaysStepsLayout: LinearLayout? =
            itemView.findViewById(R.id.ll_seven_day_average_steps)
        internal val digitalStickerView: StickerView? = itemView.findViewById(R.id.digital_sticker)

        /**
         * Text, colors and sizes are fixed when the holder is built. For example, widthRatio 2
         * gives 60px values and 22px labels.
         */
        init {
            todayStepsDes?.text = totalTodayDesStr
            sevenDayAverageDes?.text = sevenDayAverageDesStr
            todayStepsValue?.setTextColor(commonTextColor)
            todayStepsDes?.setTextColor(commonTextColor)
            todayStepsReachPercent?.setTextColor(commonTextColor)
            sevenDayAverageValue?.setTextColor(commonTextColor)
            sevenDayAverageReachPercent?.setTextColor(commonTextColor)
            sevenDayAverageDes?.setTextColor(commonTextColor)

            todayStepsValue?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * widthRatio)
            sevenDayAverageValue?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * widthRatio)
            todayStepsReachPercent?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * widthRatio)
            sevenDayAverageReachPercent?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * widthRatio)
            sevenDayAverageDes?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * widthRatio)
            todayStepsDes?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * widthRatio)

            setViewMargin()
        }

        /**
         * Every margin scales with heightRatio, e.g. 2.5 gives a 10px small gap and a 40px content
         * margin. The !! and casts require both layouts and both value views to exist with
         * RelativeLayout parents.
         */
        private fun setViewMargin() {
            val marginBottom = (4 * heightRatio).toInt()
            val sharePagerContentMargin = (DESIGN_COMMON_MARGIN * heightRatio).toInt()
            val todayLp = todayStepsLayout!!.layoutParams as RelativeLayout.LayoutParams
            todayLp.setMargins(sharePagerContentMargin, marginBottom, sharePagerContentMargin, 0)
            todayStepsLayout.layoutParams = todayLp

            val sevenDaysLp = sevenDaysStepsLayout!!.layoutParams as RelativeLayout.LayoutParams
            sevenDaysLp.setMargins(sharePagerContentMargin, 0, sharePagerContentMargin, sharePagerContentMargin)
            sevenDaysStepsLayout.layoutParams = sevenDaysLp

            val todayStepsValueLp =
                todayStepsValue!!.layoutParams as RelativeLayout.LayoutParams
            todayStepsValueLp
                .setMargins(
                    sharePagerContentMargin,
                    sharePagerContentMargin,
                    sharePagerContentMargin,
                    0
                )
            todayStepsValue.layoutParams = todayStepsValueLp

            val sevenDayAverageValueLp =
                sevenDayAverageValue!!.layoutParams as RelativeLayout.LayoutParams
            sevenDayAverageValueLp
                .setMargins(sharePagerContentMargin, 0, sharePagerContentMargin, marginBottom)
            sevenDayAverageValue.layoutParams = sevenDayAverageValueLp
        }

        /**
         * A sticker is drawn only when this page has sticker info and isStickerViewVisible is true
         * when the coroutine runs. With no info, the sticker is hidden at once without a
         * coroutine.
         */
        fun bindData(data: PedometerData) {
            digitalStickerInfo?.let {
                AppDispatchers.scope().launch {
                    if (isStickerViewVisible) {
                        CardLabLogger.debugTagged(TAG, "PedometerDigitalViewHolder show sticker $it")
                        digitalStickerView?.setStickerVisible(true)
                        digitalStickerView?.setViewEdgingWidth(it.paddingGap.toDouble())
                        digitalStickerView?.setStickerPosition(it.percentX, it.percentY)
                        digitalStickerView?.setStickerUri(Uri.parse(it.stickerUriPath))
                    } else {
                        digitalStickerView?.setStickerVisible(false)
                    }
                }
            } ?: digitalStickerView?.setStickerVisible(false)

            // Data of another type leaves the previous numbers on screen.
            if (data is DigitalData) {
                todayStepsValue?.text = data.stepCounter.let { digitalFormat.format(it) }
                sevenDayAverageValue?.text = data.sevenDayAverage.let { digitalFormat.format(it) }
                val emptyText = ""
                // A percentage shows only when its count is positive, e.g. 4200 steps at
                // todayPercent 70 shows "70%", while 0 steps leaves the label empty.
                todayStepsReachPercent?.text =
                    if (data.stepCounter > 0) {
                        data.todayPercent.toString() + MARK_PERCENT
                    } else {
                        emptyText
                    }
                sevenDayAverageReachPercent?.text =
                    if (data.sevenDayAverage > 0) {
                        data.sevenDayPercent.toString() + MARK_PERCENT
                    } else {
                        emptyText
                    }
            }
        }
    }

    /**
     * Shows the month as a calendar whose day cells are drawn from the adapter's shared colors and
     * shapes.
     */
    inner class PedometerCalendarViewHolder(itemView: View) : ViewHolder(itemView) {
        private val pedometerCalendar: PedometerCalendarView? =
            itemView.findViewById(R.id.share_calendar)
        internal val calendarStickerView: StickerView? = itemView.findViewById(R.id.calendar_sticker)

        init {
            pedometerCalendar?.setFixRatio(widthRatio)
        }

        fun bindData(data: PedometerData) {
            // Applied again on each bind so that a widthRatio changed after creation reaches a
            // recycled holder.
            pedometerCalendar?.setFixRatio(widthRatio)

            calendarStickerInfo?.let {
                AppDispatchers.scope().launch {
                    if (isStickerViewVisible) {
                        CardLabLogger.debugTagged(TAG, "PedometerCalendarViewHolder show sticker $it")
                        calendarStickerView?.setStickerVisible(true)
                        calendarStickerView?.setViewEdgingWidth(it.paddingGap.toDouble())
                        calendarStickerView?.setStickerPosition(it.percentX, it.percentY)
                        calendarStickerView?.setStickerUri(Uri.parse(it.stickerUriPath))
                    } else {
                        calendarStickerView?.setStickerVisible(false)
                    }
                }
            } ?: calendarStickerView?.setStickerVisible(false)

            // Colors are pushed on every bind, but a shape is pushed only when it is non-null, so
            // a cleared shape keeps the calendar's last one.
            if (data is MonthStepsData) {

                pedometerCalendar?.currentDayColor = currentDayColor
                pedometerCalendar?.goalReachedColor = goalReachedColor
                pedometerCalendar?.goalNotReachedColor = goalNotReachedColor
                pedometerCalendar?.weeklyDesColor = weeklyDesColor

                goalNotReachedShape?.let { pedometerCalendar?.goalNotReachedShape = it }
                goalReachedShape?.let { pedometerCalendar?.goalReachedShape = it }
                currentDayShape?.let { pedometerCalendar?.currentDayShape = it }

                pedometerCalendar?.updateShapes(data.monthStepsList)
            }
        }
    }

    /**
     * Animates a walking figure along a progress bar, keeping the figure's offset and the bar's
     * fill at the same percentage.
     */
    inner class PedometerWalkingViewHolder(itemView: View) : ViewHolder(itemView) {
        private val walkingBgView: PedometerWalkingBgView =
            itemView.findViewById(R.id.walking_bg_view)
        private val humanView: ImageView = itemView.findViewById(R.id.human_view)
        private val todayPercent: TextView = itemView.findViewById(R.id.tv_today_percent)
        internal val walkingStickerView: StickerView =
            itemView.findViewById(R.id.walking_sticker)

        /**
         * Schedules the delayed stop of the frame animation on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var isRtl = false

        /**
         * walkingRange is the pixel distance covered from 0 to 100 percent. leftGap is the offset
         * the figure starts from.
         */
        private var walkingRange = 0f
        private var leftGap = 0f
        private var bgAnimator: ValueAnimator? = null
        private var humanAnimator: ValueAnimator? = null

        /**
         * Sizes the figure and bar from the ratios. For example, widthRatio 2 gives humanWidth 48,
         * leftGap 16 and walkingRange (172 - 16) * 2 - 48 = 264, and the figure starts at 16px.
         */
        init {
            val humanWidth = (DESIGN_HUMAN_WIDTH * widthRatio).toInt()
            (humanView.layoutParams as RelativeLayout.LayoutParams).apply {
                width = humanWidth
                height = (DESIGN_HUMAN_HEIGHT * heightRatio).toInt()
                humanView.layoutParams = this
            }
            bgHuman?.run { humanView.background = this }
            todayPercent.setTextColor(leftCircleColor)
            (todayPercent.layoutParams as RelativeLayout.LayoutParams).apply {
                topMargin = (DESIGN_PERCENT_MARGIN_TOP * heightRatio).toInt()
                todayPercent.layoutParams = this
            }

            (walkingBgView.layoutParams as RelativeLayout.LayoutParams).apply {
                height = (DESIGN_WALKING_PROGRESS_HEIGHT * heightRatio).toInt()
                walkingBgView.layoutParams = this
            }
            walkingBgView.init(humanWidth, leftCircleColor, rightDotColor)
            leftGap = DESIGN_LEFT_GAP * widthRatio
            walkingRange = (DESIGN_TOTAL_WIDTH - DESIGN_COMMON_MARGIN) * widthRatio - humanWidth
            setHumanProgress(0f)
        }

        /**
         * The sticker is handled as on the other pages. The walking update is posted to the bar
         * view, so it runs after the current layout pass with the view's context available for the
         * RTL check.
         */
        fun bindData() {
            walkingStickerInfo?.let {
                AppDispatchers.scope().launch {
                    if (isStickerViewVisible) {
                        CardLabLogger.debugTagged(TAG, "PedometerWalkingViewHolder show sticker $it")

                        walkingStickerView.setStickerVisible(true)
                        walkingStickerView.setViewEdgingWidth(it.paddingGap.toDouble())
                        walkingStickerView.setStickerPosition(it.percentX, it.percentY)
                        walkingStickerView.setStickerUri(Uri.parse(it.stickerUriPath))
                    } else {
                        walkingStickerView.setStickerVisible(false)
                    }
                }
            } ?: walkingStickerView.setStickerVisible(false)

            walkingData?.let { data ->
                walkingBgView.visibility = if (data.walkingPercent >= 100) View.INVISIBLE else View.VISIBLE
                walkingBgView.post {
                    humanView.visibility = View.VISIBLE
                    isRtl = ActivityPermissionHelper.isRtl(walkingBgView.context)
                    if (isRtl) {
                        // Mirrors the figure so it faces the RTL walking direction. It is never
                        // reset to 0 here.
                        humanView.rotationY = 180f
                    }
                    walkingBgView.refreshRtl(isRtl)
                    update()
                }
            }
        }

        private fun setHumanProgress(percent: Float) {
            // Maps a percent to pixels, e.g. 50 percent with walkingRange 264 and leftGap 16 gives
            // 132 + 16 = 148.
            val offset = walkingRange * percent / 100 + leftGap
            // In RTL layouts the figure walks towards the negative x direction
            humanView.translationX = if (isRtl) -offset else offset
        }

        /**
         * In AOD mode the figure is held on its first frame. Otherwise the frames run, and after
         * FRAME_ANIM_EXECUTION_CYCLE the figure stops and resets to frame 0.
         */
        private fun startWalking() {
            if (isAod) {
                val animation = humanView.background as AnimationDrawable
                animation.stop()
                animation.selectDrawable(0)
            } else {
                val animation = humanView.background as AnimationDrawable
                if (!animation.isRunning) {
                    animation.start()
                }
                CardLabLogger.debugTagged(TAG, "startWalking $handler, $animation")
                // Clears pending what-0 messages on this handler before posting a new stop.
                handler.removeMessages(0)
                handler.postDelayed({
                    animation.stop()
                    animation.selectDrawable(0)
                    CardLabLogger.debugTagged(TAG, "stopWalking $handler, $animation")
                }, FRAME_ANIM_EXECUTION_CYCLE)
            }
        }

        /**
         * Each call consumes the one-shot isJustWalking flag. Below the goal it also consumes
         * refreshProgress, so a second update without a new refresh request does nothing.
         */
        private fun update() {
            walkingData?.run {
                CardLabLogger.debugTagged(TAG, "update $this")
                if (isJustWalking && isAnimateValid) {
                    startWalking()
                }
                isJustWalking = false

                // At or above the goal, running animations are cancelled and the finished layout
                // is drawn directly. This branch runs even when refreshProgress is false.
                if (walkingPercent >= 100) {

                    bgAnimator?.cancel()
                    humanAnimator?.cancel()
                    updateAfterComplete(walkingPercent)
                    lastWalkPercent = walkingPercent
                } else {
                    if (!refreshProgress) {
                        return
                    }
                    refreshProgress = false

                    // Gains under 5 points, drops and AOD jump straight to the value (-1). For
                    // example, 40 to 43 jumps, while 40 to 60 animates from 40 to 60.
                    val animStartPercent =
                        if (walkingPercent - lastWalkPercent < 5 || isAod) {
                            -1
                        } else {
                            lastWalkPercent
                        }
                    updateBeforeComplete(animStartPercent)
                }
            }
        }

        /**
         * Exactly 100 hides the label and leaves the figure on the baseline. Above 100, e.g. 130,
         * the figure is lifted by 21 * heightRatio and "130%" is shown. In both cases the figure
         * is parked at the midpoint.
         */
        private fun updateAfterComplete(percent: Int) {
            walkingBgView.visibility = View.INVISIBLE
            if (percent > 100) {
                todayPercent.visibility = View.VISIBLE
                todayPercent.text = percent.toString() + MARK_PERCENT
                humanView.translationY = -21 * heightRatio
            } else {
                todayPercent.visibility = View.GONE
                humanView.translationY = 0f
            }
            setHumanProgress(FLOAT_50)
        }

        /**
         * Resets the state left by updateAfterComplete (figure lift, hidden bar, visible label)
         * before drawing progress.
         */
        private fun updateBeforeComplete(animStartPercent: Int = -1) {
            walkingData?.run {
                CardLabLogger.debugTagged(TAG, "updateBeforeComplete $this")
                if (humanView.translationY != 0f) {
                    humanView.translationY = 0f
                }

                walkingBgView.visibility = View.VISIBLE
                todayPercent.visibility = View.INVISIBLE

                // The jump path cancels any animation first, so a late update listener cannot
                // overwrite the new value.
                if (animStartPercent < 0) {
                    bgAnimator?.cancel()
                    humanAnimator?.cancel()
                    setHumanProgress(walkingPercent.toFloat())
                    walkingBgView.setProgress(walkingPercent)
                    lastWalkPercent = walkingPercent
                } else {
                    // A new target is dropped while the bar animation is still running. Because
                    // update already cleared refreshProgress, that target is drawn only on a later
                    // refresh.
                    if (bgAnimator?.isRunning == true) {
                        return
                    }
                    // Both animators share one duration and a linear curve, so the bar and the
                    // figure stay in step. The bar listener writes lastWalkPercent as it goes, so
                    // a cancelled animation leaves the value actually reached for the next start.
                    bgAnimator =
                        ValueAnimator.ofInt(animStartPercent, walkingPercent).apply {
                            duration = FRAME_ANIM_EXECUTION_CYCLE
                            interpolator = LinearInterpolator()
                            addUpdateListener { animation ->
                                val percent = animation.animatedValue as Int
                                walkingBgView.setProgress(percent)
                                walkingData?.lastWalkPercent = percent
                            }
                            start()
                        }
                    humanAnimator =
                        ValueAnimator.ofFloat(animStartPercent.toFloat(), walkingPercent.toFloat())
                            .apply {
                                duration = FRAME_ANIM_EXECUTION_CYCLE
                                interpolator = LinearInterpolator()
                                addUpdateListener { animation ->
                                    val animatedPercent = animation.animatedValue as Float
                                    setHumanProgress(animatedPercent)
                                }
                                start()
                            }
                    // Starts the frame animation, which stops after the same 5050 ms as the
                    // progress animators.
                    startWalking()
                }
            }
        }
    }
}
