/*
 * Shows a pedometer card. The card is a ViewPager2 of today's progress, daily step figures and a
 * month chart, and it can swap to an animation image or an error text. onDataChanged reads a
 * Bundle, keeps the values in the companion object, and routes them through showPageState to
 * showNormal, showAnim, showAbnormal or maybeUpdateWalkingPercent. An animation ends through a
 * delayed what-1 message on animHandler, which brings the pager back and reports the end to the
 * remote service; showNormal and onVisibilityChanged can cancel that message early. Colours, texts
 * and shapes come from XML attributes in init and are handed to the adapter, and onSizeChanged
 * scales sizes against a 172-unit reference.
 */
package com.taltato.cardwidget.pedometer

import pedometerdata.DailyStepsData
import pedometerdata.MonthStepsData2
import pedometerdata.MonthStepsDefaults
import pedometerdata.PedometerChartItem
import pedometerdata.PedometerData2
import pedometerdata.TodayData
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.cardwidget.AttrIds
import com.taltato.cardwidget.LayoutIds
import com.taltato.cardwidget.NTPageIndicatorDot
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.cardwidget.ViewIds
import com.taltato.commBase.utils.defaultScope
import kotlinx.coroutines.launch

/**
 * Every colour, text and drawable comes from attrs. Built without attrs, colours stay -1 and both
 * animation drawables stay null, so showAnim returns before showing anything.
 */
class PedometerContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr) {
    /**
     * Holds the last values received by onDataChanged. Because they live in the companion, every
     * instance of this view shares them and they outlive any one instance, so onAttachedToWindow
     * can replay the latest state on a newly attached view.
     */
    companion object {
        private var stepCounter = 0

        /**
         * Passed into the TodayData item and, for state 5, written straight onto it; a value of
         * 100 or more makes maybeUpdateWalkingPercent request the item's animation.
         */
        private var todayPercent = 0

        private var sevenDayAverage = 0

        private var sevenDayPercent = 0

        /**
         * Raw JSON for the month chart; null or empty means showNormal keeps or reuses the cached
         * chart.
         */
        private var monthStepsListJson: String? = null

        /**
         * Stays -1 until the first onDataChanged, and showPageState has no branch for -1, so an
         * attach before any data leaves the inflated layout untouched.
         */
        private var pageState = -1

        /**
         * Replayed as the just-walking flag, which marks the TodayData item's human animation.
         */
        private var justWalking = false

        /**
         * Set by getAnimType on every data change; showNormal sends it as the animation flag when
         * it ends an AOD animation early.
         */
        private var animType = -1

        /**
         * Opens the configuration screen through an implicit action intent with the DEFAULT
         * category. FLAG_ACTIVITY_NEW_TASK lets the start work when the view's context is not an
         * Activity.
         */
        private fun startConfigureActivity(context: Context, view: View) {
            val intent = Intent("com.taltato.action.PEDOMETER_WIDGET_CONFIGURE")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addCategory("android.intent.category.DEFAULT")
            context.startActivity(intent)
        }
    }
    private val tag = "PedometerContainer"

    /**
     * Used only by parseMonthSteps to read the month JSON into MonthStepsData2.
     */
    private val gson = Gson()

    /**
     * True unless onVisibilityChanged last reported a state other than VISIBLE; it starts true. It
     * gates refreshes in updateWalkingData, the end report in animHandler and the page-0 animation
     * trigger in maybeUpdateWalkingPercent.
     */
    private var viewVisible = true

    /**
     * Cached month chart, first holding one default chart item. Each successful parse replaces it.
     * showNormal appends it when no JSON arrives and the adapter has fewer than three items, and
     * parseMonthSteps returns it when parsing fails.
     */
    private var monthStepsData = MonthStepsData2(
        pedometerDataList = mutableListOf(
            PedometerChartItem(
                stepCount = MonthStepsDefaults.defaultStepCount(),
                barColor = -1,
                position = 0
            )
        )
    )

    /**
     * Image for page state 1, through showAnim(2). showAnim returns early unless both this and
     * reachGoalDrawable were read from attributes.
     */
    private var walkingDrawable: Drawable? = null

    /**
     * Image for page state 2, through showAnim(1).
     */
    private var reachGoalDrawable: Drawable? = null

    /**
     * Shown for page state 4; a missing attribute leaves it null, so the text view shows nothing.
     */
    private var noDataText: String? = null

    /**
     * Shown for page state 3.
     */
    private var noPermissionText: String? = null

    private lateinit var viewPager: ViewPager2

    private lateinit var animView: ImageView

    private lateinit var abnormalText: TextView

    private lateinit var adapter: PedometerAdapter

    private lateinit var pageIndicator: NTPageIndicatorDot

    /**
     * Read from containerUiType. Only 1 makes isAod true, and then showAnim stops animations
     * instead of starting them.
     */
    private var containerType = 0

    /**
     * Read from isSupportAod; the error text opens the configuration screen on tap only when this
     * is 0.
     */
    private var supportAod = 0

    // Message 1 marks the end of a running page animation
    private  val animHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper. showAnim posts the what-1 message 2550 ms after an animation
        // starts, with the animation type in obj; on arrival the image is hidden and the pager
        // shown again. The remote service hears of the end only while the view is visible, and
        // then the walking percent is re-checked for the page now showing.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                setViewPagerShow(true)
                animView.visibility = View.GONE
                if (viewVisible) {
                    // showAnim is the only sender of this message and always puts an Int in obj.
                    val animFlag = msg.obj as Int
                    defaultScope.launch {
                        callRemoteService(
                            bundle = Bundle().apply {
                                putString(
                                    "method_page_changed",
                                    "method_animation_end"
                                )
                                putInt("key_animation_flag", animFlag)
                            }
                        )
                    }
                    maybeUpdateWalkingPercent(viewPager.currentItem)
                }
            }
        }
    }

    /**
     * Inflates the layout without attaching it, reads the styled attributes into locals, gives
     * them to a new PedometerAdapter, wires up the pager and the indicator, and adds the content
     * view last.
     */
    init {
        val contentView = LayoutInflater.from(context)
            .inflate(LayoutIds.pedometerContainer, this, false)

        // A -1 colour stays whenever no matching attribute is read; as an ARGB int, -1 is opaque
        // white.
        var leftCircleColor = -1

        var rightDotColor = -1

        var bgHuman: AnimationDrawable? = null

        var goalReachedColor = -1

        var goalNotReachedColor = -1

        var commonTextColor = -1

        var currentDayColor = -1

        var weeklyDesColor = -1

        var totalTodayDes: String? = null

        var sevenDayAverageDes: String? = null

        var currentDayShapeName: Int? = null

        var goalReachedShapeName: Int? = null

        var goalNotReachedShapeName: Int? = null

        // Pairs each attribute's runtime id, looked up by name, with its AttrIds key. The loop
        // takes each pair returned as an AttrIds key and a typed-array index, and each branch
        // reads one value at that index, only when attrs is not null.
        ResourcesHelper.mapAttributeIndices(
            attrs,
            mapOf<Int, Int>(
                ResourcesHelper.getAttrResourceId(
                    context,
                    "leftCircleColor"
                ) to AttrIds.leftCircleColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "rightDotColor"
                ) to AttrIds.rightDotColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "human"
                ) to AttrIds.human,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "goalNotReachedColor"
                ) to AttrIds.goalNotReachedColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "goalReachedColor"
                ) to AttrIds.goalReachedColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "currentDayColor"
                ) to AttrIds.currentDayColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "weeklyDesColor"
                ) to AttrIds.weeklyDesColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "totalTodayDes"
                ) to AttrIds.totalTodayDes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "sevenDayAverageDes"
                ) to AttrIds.sevenDayAverageDes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "commonTextColor"
                ) to AttrIds.commonTextColor,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "walkingAnimRes"
                ) to AttrIds.walkingAnimRes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "reachGoalAnimRes"
                ) to AttrIds.reachGoalAnimRes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "noPermissionDes"
                ) to AttrIds.noPermissionDes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "noDataDes"
                ) to AttrIds.noDataDes,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "goalNotReachedShape"
                ) to AttrIds.goalNotReachedShape,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "goalReachedShape"
                ) to AttrIds.goalReachedShape,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "currentDayShape"
                ) to AttrIds.currentDayShape,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "containerUiType"
                ) to AttrIds.containerUiType,
                ResourcesHelper.getAttrResourceId(
                    context,
                    "isSupportAod"
                ) to AttrIds.isSupportAod
            )
        ).forEach { (attrId, typedArrayIndex) ->
            when (attrId) {
                AttrIds.leftCircleColor -> {
                    attrs?.let {
                        leftCircleColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.rightDotColor -> {
                    attrs?.let {
                        rightDotColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.human -> {
                    attrs?.let {
                        bgHuman = ResourcesHelper.getDrawableFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        ) as AnimationDrawable
                    }
                }

                AttrIds.goalNotReachedColor -> {
                    attrs?.let {
                        goalNotReachedColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.goalReachedColor -> {
                    attrs?.let {
                        goalReachedColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.currentDayColor -> {
                    attrs?.let {
                        currentDayColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.weeklyDesColor -> {
                    attrs?.let {
                        weeklyDesColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.totalTodayDes -> {
                    attrs?.let {
                        totalTodayDes = ResourcesHelper.getStringFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.sevenDayAverageDes -> {
                    attrs?.let {
                        sevenDayAverageDes = ResourcesHelper.getStringFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.commonTextColor -> {
                    attrs?.let {
                        commonTextColor = ResourcesHelper.getColorFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.walkingAnimRes -> {
                    attrs?.let {
                        walkingDrawable = ResourcesHelper.getDrawableFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.reachGoalAnimRes -> {
                    attrs?.let {
                        reachGoalDrawable = ResourcesHelper.getDrawableFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.noPermissionDes -> {
                    attrs?.let {
                        noPermissionText = ResourcesHelper.getStringFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.noDataDes -> {
                    attrs?.let {
                        noDataText = ResourcesHelper.getStringFromAttr(
                            context,
                            it,
                            typedArrayIndex
                        )
                    }
                }

                AttrIds.currentDayShape -> {
                    attrs?.let {
                        // The three shape attributes are read as ints with 3 as the final
                        // argument; containerUiType and isSupportAod below pass 0.
                        currentDayShapeName = ResourcesHelper.getIntFromAttr(
                            context,
                            it,
                            typedArrayIndex,
                            3
                        )
                    }
                }

                AttrIds.goalReachedShape -> {
                    attrs?.let {
                        goalReachedShapeName = ResourcesHelper.getIntFromAttr(
                            context,
                            it,
                            typedArrayIndex,
                            3
                        )
                    }
                }

                AttrIds.goalNotReachedShape -> {
                    attrs?.let {
                        goalNotReachedShapeName = ResourcesHelper.getIntFromAttr(
                            context,
                            it,
                            typedArrayIndex,
                            3
                        )
                    }
                }

                AttrIds.containerUiType -> {
                    attrs?.let {
                        containerType = ResourcesHelper.getIntFromAttr(
                            context,
                            it,
                            typedArrayIndex,
                            0
                        )
                    }
                }

                AttrIds.isSupportAod -> {
                    attrs?.let {
                        supportAod = ResourcesHelper.getIntFromAttr(
                            context,
                            it,
                            typedArrayIndex,
                            0
                        )
                    }
                }
            }
        }

        viewPager = contentView.findViewById(ViewIds.viewPager)

        animView = contentView.findViewById(ViewIds.animImage)

        abnormalText = contentView.findViewById(ViewIds.abnormalText)

        abnormalText.setTextColor(commonTextColor)

        // In AOD-capable containers the error text has no click listener, so a tap does nothing.
        if (supportAod == 0) {
            abnormalText.setOnClickListener { v: View ->
                startConfigureActivity(context, v)
            }
        }

        // Every style value is set on the adapter before the pager receives it below.
        adapter = PedometerAdapter().apply {
            this.leftCircleColor = leftCircleColor
            this.rightDotColor = rightDotColor
            this.bgHuman = bgHuman
            this.commonTextColor = commonTextColor
            this.goalNotReachedColor = goalNotReachedColor
            this.goalReachedColor = goalReachedColor
            this.currentDayColor = currentDayColor
            this.weeklyDesColor = weeklyDesColor
            this.totalTodayDesStr = totalTodayDes
            this.sevenDayAverageDesStr = sevenDayAverageDes
            this.currentDayShape = currentDayShapeName
            this.goalReachedShape = goalReachedShapeName
            this.goalNotReachedShape = goalNotReachedShapeName
            this.containerType = this@PedometerContainer.containerType
        }

        viewPager.run {
            // Zero margin between neighbouring pages.
            setPageTransformer(
                MarginPageTransformer(
                    0
                )
            )
            adapter = this@PedometerContainer.adapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // On each page change the walking animation is re-checked for the new position;
                // below 100 %, only position 0 can trigger it. The remote service is then told the
                // position, with this call made directly rather than inside defaultScope.launch.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    maybeUpdateWalkingPercent(
                        position = position
                    )
                    callRemoteService(
                        bundle = Bundle().apply {
                            putString(
                                "method_page_changed",
                                "method_page_selected"
                            )
                            putInt(
                                "key_selected_position",
                                position
                            )
                        }
                    )
                }
            })
        }

        pageIndicator = contentView.findViewById(ViewIds.pageIndicator)

        pageIndicator.setPageListener(ViewIds.viewPager)

        // Added only after every child lookup, listener and adapter is in place.
        addView(contentView)
    }

    /**
     * Returns null for null or empty input, which tells showNormal to keep or reuse its cached
     * chart. Otherwise it parses into monthStepsData and returns that. If parsing throws, it logs
     * the error and returns the earlier cache, so bad JSON still swaps the old chart into the
     * adapter list.
     */
    private fun parseMonthSteps(monthStepsListJson: String?): MonthStepsData2? {
        if (!TextUtils.isEmpty(monthStepsListJson)) {
            return try {
                monthStepsData = gson.fromJson<MonthStepsData2>(
                    monthStepsListJson,
                    MonthStepsData2::class.java
                )
                monthStepsData
            } catch (e: Exception) {
                Log.e(tag, "parse Json for MonthStepsData e: $e")
                monthStepsData
            }
        }
        return null
    }

    /**
     * Returns 1 for page state 1, 2 for page state 2 and -1 for any other state, for example 3
     * maps to -1.
     */
    private fun getAnimType(pageState: Int): Int {
        return when (pageState) {
            1 -> 1
            2 -> 2
            else -> -1
        }
    }

    private fun isAod(): Boolean {
        return containerType == 1
    }

    /**
     * Does nothing while adapter.todayData is null. A percent of 0 or more overwrites the stored
     * one, and the default -1 keeps it. A just-walking call always refreshes with the human
     * animation shown. Otherwise isNeedAnim is set and a refresh runs either when the stored
     * percent is at least 100, or when there are at least three pages, the view is visible, page 0
     * is current and no end message is pending. Example: 120 % on page 2 refreshes; 40 % on page 1
     * does not.
     */
    private fun maybeUpdateWalkingPercent(
        position: Int,
        percent: Int = -1,
        isJustWalking: Boolean = false
    ) {
        adapter.todayData?.let {
            if (percent >= 0) {
                it.percent = percent
            }
            if (isJustWalking) {
                it.isViewShow = viewVisible
                it.isHumanAnimShow = true
                updateWalkingData()
            } else {
                if (it.percent >= 100) {
                    it.isNeedAnim = true
                    updateWalkingData()
                } else {
                    if (adapter.pedometerDataList.size >= 3 && viewVisible && position == 0 && !animHandler.hasMessages(
                            1
                        )
                    ) {
                        it.isNeedAnim = true
                        updateWalkingData()
                    }
                }
            }
        }
    }

    /**
     * Keeps the pager and its indicator always shown or hidden together.
     */
    private fun setViewPagerShow(isShow: Boolean) {
        if (isShow) {
            viewPager.visibility = View.VISIBLE
            pageIndicator.visibility = View.VISIBLE
        } else {
            viewPager.visibility = View.GONE
            pageIndicator.visibility = View.GONE
        }
    }

    /**
     * Hides the pager and indicator and shows the error text in their place.
     */
    private fun showAbnormal(isNoPermission: Boolean) {
        abnormalText.visibility = View.VISIBLE
        setViewPagerShow(isShow = false)
        abnormalText.text = if (isNoPermission) noPermissionText else noDataText
    }

    /**
     * In AOD mode it stops any running animation drawable on the image and returns, so no end
     * message is scheduled. Otherwise it needs both drawables: type 1 uses reachGoalDrawable and
     * any other type uses walkingDrawable. The end message is posted only when the chosen
     * background is an AnimationDrawable.
     */
    private fun showAnim(animateType: Int) {
        if (isAod()) {
            (animView.background as? AnimationDrawable)?.stop()
            return
        }
        // While an end message (what 1) is pending, nothing restarts.
        if (!animHandler.hasMessages(1)) {
            reachGoalDrawable ?: return
            walkingDrawable ?: return
            // The pager is hidden only when the image comes up from GONE, so a repeat call while
            // the image shows leaves it as it is.
            if (animView.visibility == View.GONE) {
                animView.visibility = View.VISIBLE
                setViewPagerShow(isShow = false)
            }
            animView.background =
                if (animateType == 1) reachGoalDrawable else walkingDrawable
            (animView.background as? AnimationDrawable)?.let {
                it.start()
                val msg = animHandler.obtainMessage()
                msg.what = 1
                msg.obj = animateType
                animHandler.sendMessageDelayed(msg, 2550L)
            }
        }
    }

    /**
     * Hides the error text, sets the pager's visibility according to any pending animation, then
     * rebuilds the adapter list as today, daily, month. Its three paths for the month page decide
     * whether the adapter gets a whole new list or a partial update.
     */
    private fun showNormal(
        isJustWalking: Boolean,
        stepCounter: Int,
        todayPercent: Int,
        sevenDayAverage: Int,
        sevenDayPercent: Int,
        monthStepsListJson: String?
    ) {
        abnormalText.visibility = View.GONE
        val animHandled  = animHandler.hasMessages(1)
        // In AOD mode a pending animation ends at once. Removing the message stops the handler's
        // own report, and this report sends the companion animType instead.
        if (isAod() && animHandled) {
            setViewPagerShow(isShow = true)
            animHandler.removeMessages(1)
            defaultScope.launch {
                callRemoteService(
                    bundle = Bundle().apply {
                        putString(
                            "method_page_changed",
                            "method_animation_end"
                        )
                        putInt("key_animation_flag", animType)
                    }
                )
            }
            maybeUpdateWalkingPercent(
                position = viewPager.currentItem,
                percent = -1,
                isJustWalking = false
            )
        } else {
            // Otherwise the pager stays hidden while an end message is pending, and the handler
            // shows it when the message arrives.
            setViewPagerShow(
                !animHandled
            )
        }
        val list: ArrayList<PedometerData2> = ArrayList()
        val newTodayData = TodayData(
            percent = todayPercent,
            isShowColorBar = false,
            isHumanAnimShow = isJustWalking,
            isViewShow = viewVisible
        )
        // Carries the colour-bar flag over from the current TodayData, so a data refresh does not
        // reset it.
        adapter.pedometerDataList.find {
            it is TodayData
        }?.let {
            newTodayData.isShowColorBar = (it as TodayData).isShowColorBar
        }
        list.add(newTodayData)
        list.add(
            DailyStepsData(
                stepCounter = stepCounter,
                todayPercent = todayPercent,
                sevenDayAverage = sevenDayAverage,
                sevenDayPercent = sevenDayPercent
            )
        )
        // New JSON replaces the whole list. With no JSON and fewer than three items, as on the
        // first fill, the cached chart is appended. Otherwise the two-item list goes to
        // updateDataExcludeMonthStepsList and the month chart is not passed in.
        parseMonthSteps(monthStepsListJson)?.let { monthSteps ->
            list.add(monthSteps)
            adapter.pedometerDataList = list
        } ?: run {
            if (adapter.itemCount < 3) {
                list.add(monthStepsData)
                adapter.pedometerDataList = list
            } else {
                adapter.updateDataExcludeMonthStepsList(list)
            }
        }
        pageIndicator.refreshDotIfItemCountChanged()
    }

    /**
     * State 0 shows the normal pages, 1 plays walkingDrawable, 2 plays reachGoalDrawable, 3 shows
     * the no-permission text, 4 shows the no-data text, and 5 only updates today's item without
     * rebuilding the pages. Any other value, including the initial -1, does nothing.
     */
    private fun showPageState(
        pageState: Int,
        isJustWalking: Boolean,
        stepCounter: Int,
        todayPercent: Int,
        sevenDayAverage: Int,
        sevenDayPercent: Int,
        monthStepsListJson: String?
    ) {
        when (pageState) {
            0 -> {
                showNormal(
                    isJustWalking = isJustWalking,
                    stepCounter = stepCounter,
                    todayPercent = todayPercent,
                    sevenDayAverage = sevenDayAverage,
                    sevenDayPercent = sevenDayPercent,
                    monthStepsListJson = monthStepsListJson
                )
            }

            1 -> {
                showAnim(2)
            }

            2 -> {
                showAnim(1)
            }

            3 -> {
                showAbnormal(isNoPermission = true)
            }

            4 -> {
                showAbnormal(isNoPermission = false)
            }

            5 -> {
                // todayPercent overwrites the item's percent here because it is never below 0
                // unless the sender sends a negative value.
                maybeUpdateWalkingPercent(
                    position = viewPager.currentItem,
                    percent = todayPercent,
                    isJustWalking = isJustWalking
                )
            }
        }
    }

    /**
     * Today's item is page 0. While the pager is visible the adapter rebinds that position; while
     * it is hidden, the adapter's today holder, if it has one, is bound directly.
     */
    private fun refreshWalkingItem() {
        if (viewPager.visibility == View.VISIBLE) {
            adapter.notifyItemChanged(0)
        } else {
            adapter.todayHolder?.bindData()
        }
    }

    /**
     * Skipped while the view is not visible. Posting to viewPager moves the refresh to a later
     * turn of the main thread's queue instead of running it inside the current call.
     */
    private fun updateWalkingData() {
        if (!viewVisible) return
        viewPager.post {
            refreshWalkingItem()
        }
    }

    /**
     * Replays the state last stored in the companion, so a view attached or reattached after data
     * arrived shows it without waiting for new data.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showPageState(
            pageState,
            justWalking,
            stepCounter,
            todayPercent,
            sevenDayAverage,
            sevenDayPercent,
            monthStepsListJson
        )
    }

    /**
     * Missing keys read as 0, false or null by Bundle defaults, so a Bundle without key_page_state
     * is treated as state 0. The values are stored in the companion before they are shown, so a
     * later attach can replay them.
     */
    override fun onDataChanged(data: Bundle) {
        val pageStateVal = data.getInt("key_page_state")
        val stepCounterVal = data.getInt("steps")
        val todayPercentVal = data.getInt("today_percent")
        val sevenDayAverageVal = data.getInt("seven_day_average")
        val sevenDayPercentVal = data.getInt("seven_day_percent")
        val monthStepsListJsonVal = data.getString("month_steps_list")
        val isJustWalkingVal = data.getBoolean("key_just_walking")
        Log.d(
            tag, "onDataChanged, " +
                    " isAod " + isAod() +
                    " stepCounter: $stepCounterVal" +
                    ", todayPercent: $todayPercentVal" +
                    ", sevenDayAverage: $sevenDayAverageVal" +
                    ", sevenDayPercent: $sevenDayPercentVal" +
                    ", pageState: $pageStateVal" +
                    ", isJustWalking: $isJustWalkingVal" +
                    ", monthStepsListJson: $monthStepsListJsonVal"
        )
        pageState = pageStateVal
        justWalking = isJustWalkingVal
        animType = getAnimType(pageStateVal)
        stepCounter = stepCounterVal
        todayPercent = todayPercentVal
        sevenDayAverage = sevenDayAverageVal
        sevenDayPercent = sevenDayPercentVal
        monthStepsListJson = monthStepsListJsonVal
        showPageState(
            pageStateVal,
            isJustWalkingVal,
            stepCounterVal,
            todayPercentVal,
            sevenDayAverageVal,
            sevenDayPercentVal,
            monthStepsListJsonVal
        )
    }

    /**
     * Scales against a 172-unit reference: the error text gets height / 172 * 20 px, so a 344 px
     * tall view gets 40 px text. Both sides of the animation image come from width alone; at 344
     * px wide it becomes 192 x 56 px. The adapter ratios for a 344 x 172 view are 2.0 and 1.0.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        abnormalText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            height / 172.0f * 20.0f
        )
        (animView.layoutParams as FrameLayout.LayoutParams).apply {
            width =
                (this@PedometerContainer.width * 0.55813956f).toInt()
            height =
                (this@PedometerContainer.width * 0.1627907f).toInt()
            animView.layoutParams = this
        }
        adapter.widthRatio = width / 172.0f
        adapter.heightRatio = height / 172.0f
    }

    /**
     * Going to any state other than VISIBLE while an end message is pending cancels the animation
     * outright. The drawable stops, the pager comes back and the message is removed, so no
     * animation-end report reaches the remote service.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // INVISIBLE counts as hidden, the same as GONE.
        viewVisible = visibility == View.VISIBLE
        if (animHandler.hasMessages(1) && !viewVisible) {
            Log.d(
                tag, "onVisibilityChanged, " +
                        "animation is interrupted, stop animation..."
            )
            (animView.background as AnimationDrawable).stop()
            setViewPagerShow(isShow = true)
            animView.visibility = View.GONE
            animHandler.removeMessages(1)
        }
    }

}
