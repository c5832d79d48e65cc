/*
 * Renders a pedometer card whose data arrives as Bundles through onDataChanged. That method stores
 * every value in companion-object fields shared by all instances, then dispatches on the page
 * state. State 0 builds a list of up to three pages (walking progress, digital counts, an optional
 * month calendar parsed from JSON) and hands only the changed parts to PedometerViewPagerAdapter.
 * States 1 and 2 hide the pager and play a frame animation whose end arrives as a delayed Handler
 * message, states 3 and 4 show a text message instead, and state 5 refreshes only the walking
 * page. Page selections and animation ends go back to the remote side through callRemoteService,
 * and onAttachedToWindow replays the shared state.
 */
package com.taltato.hearthstone.pedometer.ui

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
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.taltato.cardwidget.NTPageIndicatorDot
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.DigitalData
import com.taltato.hearthstone.pedometer.bean.MonthStepsData
import com.taltato.hearthstone.pedometer.bean.PedometerData
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import com.taltato.hearthstone.pedometer.bean.WalkingData
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import app.pedometer.tracking.ActivityPermissionHelper
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Card view hosting a ViewPager2, an animation ImageView and a message TextView. Its colours,
 * shapes, strings, UI type and AOD support come from the PluginPedometerContainer styleable, with
 * colour resources as fallbacks.
 */
class PedometerContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Fields here belong to the class, not to an instance, so every PedometerContainer in the
     * process reads and overwrites the same last-received data.
     */
    companion object {
        /**
         * The method-name strings are public vars, so other code can reassign them at runtime.
         */
        var METHOD_SET_SHARE_STICKER_VIEW_VISIBLE = "setShareStickerViewVisible"
        var METHOD_SET_SHARE_STICKER_INFO = "setShareStickerInfo"
        var METHOD_SET_SHARE_STICKER_ACTION = "setShareStickerAction"
        var METHOD_SET_VIEW_PAGER_POSITION = "setViewPagerPosition"
        var METHOD_SET_WIDGET_ID = "setWidgetId"
        /**
         * Values of containerType; isAod() is true only for AOD_MODE.
         */
        const val NORMAL_MODE = 0
        const val AOD_MODE = 1

        private var sharedStepCounter = 0

        private var sharedTodayPercent = 0
        private var sharedAnimType = -1
        private var sharedSevenDayAverage = 0
        private var sharedSevenDayPercent = 0
        /**
         * -1 matches no branch in showPageState, so a view attached before any data has arrived
         * leaves its layout as inflated.
         */
        private var sharedPageState = -1
        private var sharedIsJustWalking = false
        private var sharedMonthStepsListJson: String? = null
    }
    /**
     * Null until a page selection is recorded; once set, showNormal restores this page in
     * preference to the pager's current item.
     */
    var viewPagerPosition: Int?=null
    private val TAG = "PedometerContainer"
    private var widgetId = -1
    /**
     * Tracks whether the view is VISIBLE, updated in onVisibilityChanged; animation-end reports,
     * walking refreshes and AnimateValid flags depend on it.
     */
    private var isResumed = true

    private val pedometerAnimIv: ImageView?
    private val pedometerAbnormalTxt: TextView?

    private var shareStickerInfos: List<DaldaLioStickerInfo>? = null
    private var isStickerViewVisible = false
    private var stickerAction: Int = 0

    private val pedometerViewpager: ViewPager2?
    private val pedometerPageIndicator: NTPageIndicatorDot?

    private var lastMonthStepsData: MonthStepsData
    private var walkingAnimRes: Drawable?
    private var reachGoalAnimRes: Drawable?
    private var noPermissionDes: String?
    private var noDataDes: String?
    private var containerType: Int = 0
    private var isSupportAod: Int = 0

    /**
     * Records the selected page, may refresh the walking progress for it, and reports the
     * selection with the widget id to the remote service.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        private var isFirstPageSelectedCall = true

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // The first selection event this callback receives is dropped, so it neither
            // overwrites viewPagerPosition nor notifies the remote side.
            if (isFirstPageSelectedCall) {
                isFirstPageSelectedCall = false
                return
            }
            setViewPagerPosition(position)
            CardLabLogger.debug("onPageSelected widgetId $widgetId, position ${position}")
            maybeUpdateWalkingPercent(position)

            callRemoteService(Bundle().apply {
                putString("method_page_changed", "method_page_selected")
                putInt("key_selected_position", position)
                putInt("key_widget_id", widgetId)
            })
        }

    }
    private var pedometerViewPagerAdapter: PedometerViewPagerAdapter? = null

    /**
     * Placeholder month data: a single entry for the current date with steps -1 and target 0.
     */
    init {
        val currentDate = ActivityPermissionHelper.getCurrentDate()
        val defaultStepInfo = PedometerStepsInfo(currentDate, -1, 0)
        val defaultStepsList = mutableListOf(defaultStepInfo)
        lastMonthStepsData = MonthStepsData(defaultStepsList)

        // The typed array must be read completely before recycle() below; each colour falls back
        // to a resource colour and each shape to SHAPE_CIRCLE.
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.PluginPedometerContainer,
            defStyleAttr,
            defStyleRes
        )
        val bgHuman: AnimationDrawable? =
            a.getDrawable(R.styleable.PluginPedometerContainer_pluginHuman) as? AnimationDrawable
        walkingAnimRes =
            a.getDrawable(R.styleable.PluginPedometerContainer_pluginWalkingAnimRes)
        reachGoalAnimRes =
            a.getDrawable(R.styleable.PluginPedometerContainer_pluginReachGoalAnimRes)
        val leftCircleColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginLeftCircleColor,
            ContextCompat.getColor(context, R.color.pedometer_person_dot_color)
        )
        val rightDotColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginRightDotColor,
            ContextCompat.getColor(context, R.color.pedometer_person_dot_color)
        )
        val goalNotReachedColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginGoalNotReachedColor,
            ContextCompat.getColor(context, R.color.pedometer_goal_not_reached_color)
        )
        val goalReachedColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginGoalReachedColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_goal_reached_color)
        )
        val currentDayColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginCurrentDayColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_currentDay_Color)
        )
        val weeklyDesColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginWeeklyDesColor,
            ContextCompat.getColor(context, R.color.pedometer_calender_weekly_des_color)
        )
        val commonTextColor = a.getColor(
            R.styleable.PluginPedometerContainer_pluginCommonTextColor,
            ContextCompat.getColor(context, R.color.pedometer_aod_bg_color)
        )
        val totalTodayDes =
            a.getString(R.styleable.PluginPedometerContainer_pluginTotalTodayDes)
        val sevenDayAverageDes =
            a.getString(R.styleable.PluginPedometerContainer_pluginSevenDayAverageDes)
        noPermissionDes =
            a.getString(R.styleable.PluginPedometerContainer_pluginNoPermissionDes)
        noDataDes =
            a.getString(R.styleable.PluginPedometerContainer_pluginNoDataDes)
        val goalNotReachedShape = a.getInt(
            R.styleable.PluginPedometerContainer_pluginGoalNotReachedShape,
            PedometerCalendarView.SHAPE_CIRCLE
        )
        val goalReachedShape = a.getInt(
            R.styleable.PluginPedometerContainer_pluginGoalReachedShape,
            PedometerCalendarView.SHAPE_CIRCLE
        )
        val currentDayShape = a.getInt(
            R.styleable.PluginPedometerContainer_pluginCurrentDayShape,
            PedometerCalendarView.SHAPE_CIRCLE
        )
        // Unset attributes leave the container in NORMAL_MODE with AOD support 0.
        containerType = a.getInt(
            R.styleable.PluginPedometerContainer_pluginContainerUiType,
            NORMAL_MODE
        )
        isSupportAod = a.getInt(
            R.styleable.PluginPedometerContainer_pluginIsSupportAod,
            0
        )
        a.recycle()

        // The inflated view is not attached here; it is added to this container only after the
        // pager and indicator are wired up.
        val layoutInflater = LayoutInflater.from(context).cloneInContext(this.context)
        val view = layoutInflater.inflate(R.layout.pedometer_container, this, false)

        pedometerViewpager = view.findViewById(R.id.pedometer_viewpager)
        pedometerAnimIv = view.findViewById(R.id.pedometer_anim_iv)
        pedometerAbnormalTxt = view.findViewById(R.id.no_permission_txt)
        pedometerAbnormalTxt?.setTextColor(commonTextColor)

        // Only without AOD support does tapping the message text open the configuration activity;
        // NEW_TASK is set because the Context here may not be an Activity.
        if (isSupportAod == 0) {
            pedometerAbnormalTxt?.setOnClickListener { view ->
                val intent = Intent("com.taltato.action.PEDOMETER_WIDGET_CONFIGURE").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                context.startActivity(intent)
            }
        }

        // At this point the sticker fields still hold their initial values (hidden, null list);
        // later setters push updated values into the adapter.
        pedometerViewPagerAdapter = PedometerViewPagerAdapter(view.context).apply {
            setShareStickerViewVisible(isStickerViewVisible)
            setShareStickerInfo(shareStickerInfos)
            this.leftCircleColor = leftCircleColor
            this.rightDotColor = rightDotColor
            this.bgHuman = bgHuman
            this.commonTextColor = commonTextColor
            this.goalNotReachedColor = goalNotReachedColor
            this.goalReachedColor = goalReachedColor
            this.currentDayColor = currentDayColor
            this.weeklyDesColor = weeklyDesColor
            totalTodayDesStr = totalTodayDes
            sevenDayAverageDesStr = sevenDayAverageDes
            this.currentDayShape = currentDayShape
            this.goalReachedShape = goalReachedShape
            this.goalNotReachedShape = goalNotReachedShape
            this.containerType = this@PedometerContainer.containerType
        }
        pedometerViewpager?.setPageTransformer(MarginPageTransformer(0))
        pedometerViewpager?.setAdapter(pedometerViewPagerAdapter)
        // Unregistering first keeps the callback from being registered twice on the same pager.
        pedometerViewpager?.unregisterOnPageChangeCallback(pageChangeCallback)
        pedometerViewpager?.registerOnPageChangeCallback(pageChangeCallback)

        pedometerPageIndicator = view.findViewById(R.id.pedometer_page_indicator)
        // The indicator finds its pager by view id, so it relies on the pager being inside the
        // same inflated hierarchy.
        pedometerPageIndicator?.setPageListener(
            R.id.pedometer_viewpager
        )

        addView(view)
    }
    fun setViewPagerPosition(position: Int) {
        viewPagerPosition = position
    }
    /**
     * Main-thread handler; message 1 marks the end of a frame animation started in showAnim and is
     * also used as an "animation pending" flag through hasMessages(1).
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                // The pager is shown again even when hidden, but the remote report and walking
                // refresh happen only while the view is visible.
                setViewPagerShow(true)
                pedometerAnimIv?.visibility = View.GONE
                if (isResumed) {
                    // obj holds the animateType passed to showAnim, so 1 means the goal animation
                    // and 2 the walking animation.
                    val finishedAnimateType: Int = msg.obj as Int
                    getDefaultScope().launch {
                        callRemoteService(Bundle().apply {
                            putString("method_page_changed", "method_animation_end")
                            putInt("key_animation_flag", finishedAnimateType)
                        })

                    }
                    // With no pager, -1 is passed, which never equals position 0, so only the
                    // >=100 percent branch can refresh.
                    maybeUpdateWalkingPercent(pedometerViewpager?.currentItem ?: -1)
                }
            }

        }
    }
    /**
     * Maps page states 1 and 2 to themselves and everything else to -1; the result is stored as
     * sharedAnimType and reported when an AOD animation is cut short.
     */
    private fun getAnimType(pageState: Int): Int {
        var animFlag = 1
        when (pageState) {
            1 -> animFlag = 1
            2 -> animFlag = 2
            else -> animFlag = -1
        }
        return animFlag
    }

    /**
     * Returns null for a null or empty string, the parsed data for valid JSON (also caching it),
     * and the cached lastMonthStepsData when any key or type is missing.
     */
    private fun getMonthStepsData(monthStepsListJson: String?): MonthStepsData? {
        var monthStepsData: MonthStepsData? = null
        if (!TextUtils.isEmpty(monthStepsListJson)) {
            try {
                val json = JSONObject(monthStepsListJson)
                val monthStepsListArray = json.getJSONArray("monthStepsList")
                val monthStepsList = mutableListOf<PedometerStepsInfo>()
                // Each array element must carry date (long), steps and target (int); one bad
                // element makes the whole parse fall back.
                for (i in 0 until monthStepsListArray.length()) {
                    val stepInfo = monthStepsListArray.getJSONObject(i)
                    val date = stepInfo.getLong("date")
                    val steps = stepInfo.getInt("steps")
                    val target = stepInfo.getInt("target")
                    val newStepInfo = PedometerStepsInfo(date, steps, target)
                    monthStepsList.add(newStepInfo)
                }
                monthStepsData = MonthStepsData(monthStepsList)
                lastMonthStepsData = monthStepsData
            } catch (e: Exception) {
                CardLabLogger.errorTagged(TAG, "parse Json for MonthStepsData e: $e")
                monthStepsData = lastMonthStepsData
            }
        }
        return monthStepsData
    }
    private fun isAod(): Boolean {
        return containerType == AOD_MODE
    }
    /**
     * Refreshes the walking page (item 0) when needed. A todayPercent of -1 means "keep the stored
     * percent"; for example, state 5 with 120 sets walkingPercent to 120, and the >=100 branch
     * then requests a progress refresh.
     */
    private fun maybeUpdateWalkingPercent(
        position: Int,
        todayPercent: Int = -1,
        isJustWalking: Boolean = false
    ) {
        // Nothing happens until the adapter holds walking data.
        val dataWalking = pedometerViewPagerAdapter?.walkingData ?: return
        if (todayPercent >= 0) dataWalking.walkingPercent = todayPercent
        // A "just walking" update always refreshes, marking the animation valid only while
        // visible.
        if (isJustWalking) {
            dataWalking.isAnimateValid = isResumed
            dataWalking.isJustWalking = true
            updateWalkingData()
        } else {
            val dataList = pedometerViewPagerAdapter?.pedometerDataList ?: emptyList()
            // Below 100 percent, a refresh needs the month page present (three items), a visible
            // view, position 0, and no pending animation-end message.
            if (dataWalking.walkingPercent >= 100) {
                dataWalking.refreshProgress = true
                updateWalkingData()
            } else if (dataList.size >= 3 &&
                isResumed &&
                position == 0 && !handler.hasMessages(1)
            ) {
                dataWalking.refreshProgress = true
                updateWalkingData()
            }
        }
    }

    private fun setViewPagerShow(isShow: Boolean) {
        if (isShow) {
            pedometerViewpager?.visibility = View.VISIBLE
            pedometerPageIndicator?.visibility = View.VISIBLE
        } else {
            pedometerViewpager?.visibility = View.GONE
            pedometerPageIndicator?.visibility = View.GONE
        }
    }

    private fun showAbnormal(isNoPermission: Boolean) {
        pedometerAbnormalTxt?.visibility = View.VISIBLE
        setViewPagerShow(false)
        pedometerAbnormalTxt?.text = if (isNoPermission) noPermissionDes else noDataDes
    }

    /**
     * In AOD mode any running frame animation is stopped and nothing new is played; otherwise the
     * pager is hidden while the animation plays in its place.
     */
    private fun showAnim(animateType: Int) {
        if (isAod()) {
            (pedometerAnimIv?.background as? AnimationDrawable)?.stop()
        } else {
            // A pending message means an animation is already playing, so a second request is
            // ignored rather than restarting it.
            if (handler.hasMessages(1)) return
            if (reachGoalAnimRes == null || walkingAnimRes == null) {
                return
            }
            if (pedometerAnimIv?.visibility == View.GONE) {
                pedometerAnimIv?.visibility = View.VISIBLE
                setViewPagerShow(false)
            }
            // animateType 1 selects the goal-reached drawable; any other value selects the walking
            // drawable.
            val drawableRes = if (animateType == 1) {
                reachGoalAnimRes
            } else {
                walkingAnimRes
            }

            pedometerAnimIv?.setBackground(drawableRes)
            val animDrawable = pedometerAnimIv?.background
            // A drawable that is not an AnimationDrawable is set as background but not started,
            // and no end message is posted, so the pager stays hidden.
            if (animDrawable !is AnimationDrawable) {
                return
            }

            animDrawable.start()
            // Restores the pager once the animation has played through
            handler.obtainMessage().also {
                it.what = 1
                it.obj = animateType
                // 300 * 8 + 150 gives a delay of 2550 ms before the pager is restored.
                handler.sendMessageDelayed(it, 300 * 8L + 150)
            }
        }
    }

    /**
     * Rebuilds the page list from the given values and applies the smallest adapter update that
     * covers what changed, compared with the adapter's current list.
     */
    private fun showNormal(
        isJustWalking: Boolean,
        mStepCounter: Int,
        mTodayPercent: Int,
        mSevenDayAverage: Int,
        mSevenDayPercent: Int,
        monthStepsListJson: String?
    ) {
        pedometerAbnormalTxt?.visibility = View.GONE
        // A pending message means an animation is still playing; outside AOD the pager stays
        // hidden until the handler restores it.
        val messageLastUnprocessed = handler.hasMessages(1)
        // In AOD mode the pending animation is cancelled instead, and its end is reported
        // immediately with the type saved from the last onDataChanged.
        if (isAod() && messageLastUnprocessed) {
            setViewPagerShow(true)
            handler.removeMessages(1)
            getDefaultScope().launch {
                callRemoteService(Bundle().apply {
                    putString("method_page_changed", "method_animation_end")
                    putInt("key_animation_flag", sharedAnimType)
                })
            }
        } else {
            setViewPagerShow(!messageLastUnprocessed)
        }

        val newPedometerDataList = mutableListOf<PedometerData>()
        // The previous walking page's lastWalkPercent is carried into the new WalkingData, or 0 on
        // the first build.
        val lastWalkPercent =
            (pedometerViewPagerAdapter?.pedometerDataList?.firstOrNull() as? WalkingData)?.lastWalkPercent
                ?: 0
        newPedometerDataList.add(
            WalkingData(
                walkingPercent = mTodayPercent,
                lastWalkPercent = lastWalkPercent,
                isJustWalking = isJustWalking,
                isAnimateValid = isResumed
            )
        )
        newPedometerDataList.add(
            DigitalData(
                stepCounter = mStepCounter,
                todayPercent = mTodayPercent,
                sevenDayAverage = mSevenDayAverage,
                sevenDayPercent = mSevenDayPercent
            )
        )
        // The month page is appended only when getMonthStepsData returns non-null, so the list has
        // two or three items.
        getMonthStepsData(monthStepsListJson)?.let { newPedometerDataList.add(it) }
        // Example: with viewPagerPosition null and the pager on page 1, currentPage is 1; with no
        // pager it is 0.
        val currentPage = viewPagerPosition ?: pedometerViewpager?.currentItem ?: 0
        CardLabLogger.debugTagged(TAG, "Current page location $currentPage")
        // An empty or null adapter list means nothing has been shown yet, so all pages are
        // replaced at once.
        val isFirstInflate =
            pedometerViewPagerAdapter?.pedometerDataList.isNullOrEmpty()

        if (isFirstInflate) {
            CardLabLogger.debugTagged(TAG, "For the first update, refresh all pages updateAllData")
            pedometerViewPagerAdapter?.updateAllData(
                currentPage,
                newPedometerDataList,
                pedometerViewpager
            )
            pedometerPageIndicator?.refreshDotIfItemCountChanged()
            pedometerViewpager?.setCurrentItem(currentPage, false)
        } else {
            // Item 1 is always DigitalData in both lists, and the comparison uses equals rather
            // than identity.
            val isDigitalDataChanged =
                newPedometerDataList[1] as DigitalData != pedometerViewPagerAdapter?.pedometerDataList?.get(1) as DigitalData

            // Without month data only the digital change matters; an unchanged count skips the
            // update entirely.
            val hasMonthData = newPedometerDataList.size >= 3
            if (!hasMonthData) {
                if (!isDigitalDataChanged) {
                    CardLabLogger.debugTagged(
                        TAG,
                        "no step data change, so the UI is not updated"
                    )
                    return
                }
                pedometerViewPagerAdapter?.updateDataExcludeMonthStepsList(newPedometerDataList)
                pedometerPageIndicator?.refreshDotIfItemCountChanged()
                return
            }
            val oldMonthData = pedometerViewPagerAdapter?.pedometerDataList?.getOrNull(2)
            // Month changes are detected by comparing hashCodes, with a missing old page counting
            // as 0.
            val isMonthDataElementChanged = (oldMonthData?.hashCode() ?: 0) != newPedometerDataList[2].hashCode()
            if (!isDigitalDataChanged && !isMonthDataElementChanged) {
                CardLabLogger.debugTagged(
                    TAG,
                    "no data change, so the UI is not updated"
                )
                return
            }
            when {
                // Both changed: all pages are replaced. Only digital changed: the first two items
                // are passed. Otherwise only the month item at index 2 is updated.
                isDigitalDataChanged && isMonthDataElementChanged -> {
                    pedometerViewPagerAdapter?.updateAllData(
                        currentPage,
                        newPedometerDataList,
                        pedometerViewpager
                    )
                }

                isDigitalDataChanged && !isMonthDataElementChanged -> {
                    pedometerViewPagerAdapter?.updateDataExcludeMonthStepsList(
                        newPedometerDataList.subList(0 ,2)
                    )
                }
                else -> {
                    pedometerViewPagerAdapter?.updateItemChanged(2, newPedometerDataList[2])
                }
            }
            pedometerPageIndicator?.refreshDotIfItemCountChanged()
            pedometerViewpager?.setCurrentItem(currentPage, false)

        }
    }

    /**
     * Dispatches a page state: 0 normal pages, 1 and 2 animations, 3 and 4 message text, 5 walking
     * progress only; other values change nothing.
     */
    private fun showPageState(
        pageState: Int,
        isJustWalking: Boolean,
        mStepCounter: Int,
        mTodayPercent: Int,
        mSevenDayAverage: Int,
        mSevenDayPercent: Int,
        monthStepsListJson: String?
    ) {
        when (pageState) {
            0 -> {
                showNormal(
                    isJustWalking,
                    mStepCounter,
                    mTodayPercent,
                    mSevenDayAverage,
                    mSevenDayPercent,
                    monthStepsListJson
                )
            }

            // Walking animation
            1 -> showAnim(2)

            // Goal reached animation
            2 -> showAnim(1)

            // No permission
            3 -> showAbnormal(true)

            // No data
            4 -> showAbnormal(false)

            // Only the walking progress changes
            5 -> {
                // State 5 uses the pager's live current item, not the recorded viewPagerPosition.
                val pos: Int = pedometerViewpager?.currentItem ?: -1
                maybeUpdateWalkingPercent(pos, mTodayPercent, isJustWalking)
            }
        }
    }

    /**
     * Does nothing while the view is hidden; otherwise the walking page is refreshed on the next
     * animation frame.
     */
    private fun updateWalkingData() {
        if (isResumed) {
            pedometerViewpager?.postOnAnimation {
                // A visible pager is refreshed through the adapter; a hidden pager (during an
                // animation) has its walking holder rebound directly.
                if (pedometerViewpager?.visibility == View.VISIBLE) {
                    pedometerViewPagerAdapter?.notifyItemChanged(0)
                } else {
                    pedometerViewPagerAdapter?.walkingViewHolder?.let { holder ->
                        holder.bindData()
                    }
                }
            }
        }
    }

    /**
     * Replays the last state received by any instance, so a re-attached or newly created view
     * shows current data at once.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showPageState(
            sharedPageState, sharedIsJustWalking,
            sharedStepCounter, sharedTodayPercent, sharedSevenDayAverage, sharedSevenDayPercent,
            sharedMonthStepsListJson
        )
    }

    override fun onCardVisibilityChanged(visibility: Boolean) {
        super.onCardVisibilityChanged(visibility)
        CardLabLogger.debugTagged(TAG, "onCardVisibilityChanged ${visibility}, widgetId ${widgetId}, stepCounter ${sharedStepCounter}, todayPercent ${sharedTodayPercent}")
    }

    /**
     * Every field is read with Bundle defaults, so a Bundle without key_page_state is treated as
     * state 0 with zero counts.
     */
    override fun onDataChanged(data: Bundle) {
        val pageState = data.getInt("key_page_state")
        val stepCounter = data.getInt("steps")
        val todayPercent = data.getInt("today_percent")
        val sevenDayAverage = data.getInt("seven_day_average")
        val sevenDayPercent = data.getInt("seven_day_percent")
        val monthStepsListJson = data.getString("month_steps_list")
        val isJustWalking = data.getBoolean("key_just_walking")
        CardLabLogger.debugTagged(
            TAG,
            "onDataChanged,  isAod " + isAod()
                + " stepCounter: " + stepCounter
                + ", todayPercent: " + todayPercent
                + ", sevenDayAverage: " + sevenDayAverage
                + ", sevenDayPercent: " + sevenDayPercent
                + ", pageState: " + pageState
                + ", isJustWalking: " + isJustWalking
                + ", monthStepsListJson: " + monthStepsListJson
        )
        // The shared fields are written before dispatching, so onAttachedToWindow and the AOD
        // animation report see these values.
        sharedPageState = pageState
        sharedIsJustWalking = isJustWalking
        val animType = getAnimType(pageState)
        sharedAnimType = animType
        sharedStepCounter = stepCounter
        sharedTodayPercent = todayPercent
        sharedSevenDayAverage = sevenDayAverage
        sharedSevenDayPercent = sevenDayPercent
        sharedMonthStepsListJson = monthStepsListJson
        showPageState(
            pageState, isJustWalking, sharedStepCounter,
            sharedTodayPercent, sharedSevenDayAverage, sharedSevenDayPercent,
            sharedMonthStepsListJson
        )
    }

    /**
     * Scales text and animation size against a 172-unit base. For example, a height of 344 px
     * gives a ratio of 2 and a 40 px message text, and a width of 344 px gives an animation area
     * of 192 by 56 px.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val baseWidth = 172f
        val baseHeight = 172f
        val curRatioH = height / baseHeight * 1f
        val noPermissionTextSize = 20f * curRatioH
        pedometerAbnormalTxt?.setTextSize(TypedValue.COMPLEX_UNIT_PX, noPermissionTextSize)
        val animLayoutParams =
            pedometerAnimIv?.layoutParams as? FrameLayout.LayoutParams
        animLayoutParams?.apply {
            // Both animation dimensions are derived from the container width, keeping their
            // proportion whatever the height.
            width = (this@PedometerContainer.width * 0.55813956f).toInt()
            height = (this@PedometerContainer.width * 0.1627907f).toInt()
        }
        pedometerAnimIv?.layoutParams = animLayoutParams
        // The adapter receives the width and height ratios separately, so pages can scale on each
        // axis.
        pedometerViewPagerAdapter?.widthRatio = width / baseWidth
        pedometerViewPagerAdapter?.heightRatio = height / baseHeight
    }
    /**
     * Becoming hidden while an animation is pending stops it, shows the pager again and drops the
     * end message, so no animation-end report is sent for it.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        isResumed = visibility == View.VISIBLE
        val pedometerProgressAnim = handler.hasMessages(1)
        if (pedometerProgressAnim && !isResumed) {
            CardLabLogger.debugTagged(TAG, "onVisibilityChanged, animation is interrupted, stop animation...")
            val d = pedometerAnimIv?.background as AnimationDrawable
            d.stop()
            setViewPagerShow(true)
            pedometerAnimIv?.visibility = View.GONE
            handler.removeMessages(1)
        }
    }

    /**
     * Stores the action value only; no code here reads it back.
     */
    fun setShareStickerAction(action: Int) {
        this.stickerAction = action
    }

    /**
     * An empty string hides the sticker view and clears the list. A parse error is logged and
     * leaves the previous stickers and visibility as they were.
     */
    fun setShareStickerInfo(json: String) {
        CardLabLogger.debugTagged(TAG,"PedometerContainer setShareStickerInfo " + json)
        if (json.length == 0)
        {
            pedometerViewPagerAdapter?.setShareStickerViewVisible(false)
            pedometerViewPagerAdapter?.setShareStickerInfo(emptyList())
        }
        else {

            try {
                val jsonArray = JSONArray(json)
                val tempShareStickerInfos = mutableListOf<DaldaLioStickerInfo>()

                // Every element needs all seven keys; numeric fields are read as double or long
                // and narrowed to the types DaldaLioStickerInfo takes.
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val info = DaldaLioStickerInfo(
                        id = jsonObject.getString("id"),
                        paddingGap = jsonObject.getDouble("paddingGap").toFloat(),
                        percentX = jsonObject.getDouble("percentX").toFloat(),
                        percentY = jsonObject.getDouble("percentY").toFloat(),
                        stickName = jsonObject.getString("stickName"),
                        stickCreateTime = jsonObject.getLong("stickCreateTime"),
                        stickerUriPath = jsonObject.getString("stickerUriPath")
                    )
                    tempShareStickerInfos.add(info)
                }
                // The list is stored and the view made visible only after every element has
                // parsed.
                shareStickerInfos = tempShareStickerInfos
                pedometerViewPagerAdapter?.setShareStickerViewVisible(true)
                pedometerViewPagerAdapter?.setShareStickerInfo(tempShareStickerInfos)
            } catch (e: Exception) {
                CardLabLogger.errorWithThrowable(TAG,"Failed to parse ShareStickerInfo from JSON: $json",e)
            }
        }
    }

    /**
     * The flag is kept on the view as well as passed to the adapter.
     */
    fun setShareStickerViewVisible(isVisible: Boolean) {
        isStickerViewVisible = isVisible
        pedometerViewPagerAdapter?.setShareStickerViewVisible(isVisible)
    }


    /**
     * The id is sent with every page-selection report to the remote service.
     */
    fun setWidgetId(widgetId: Int) {
        CardLabLogger.debugTagged(TAG,"PedometerContainer setWidgetId " + widgetId)
        this.widgetId = widgetId
    }



}
