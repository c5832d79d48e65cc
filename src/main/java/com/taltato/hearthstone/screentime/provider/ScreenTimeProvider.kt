/*
 * Builds the remote card descriptions for a screen time widget. There is a normal card and an
 * always-on-display (AOD) companion, and each is a two-page view pager. Page 0 shows an animated
 * expression; page 1 shows usage time, or an over-limit layout for any state other than 1.
 * buildScreenTimeCardInfo builds everything, while buildShareCardInfo rebuilds only the pieces
 * picked by a refresh bit mask. The pager position stored in ScreenTimeManager is shared state:
 * onPageSelected and updateBrareFenData write it, and the builders read it. Share data reaching
 * updateBrareFenData is compared with cached values first, so only real changes cause a full or
 * partial refresh.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.annotation.LayoutRes
import app.calendar.DateHelper
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.config.WidgetConfig
import app.intent.BroadcastEvent
import app.intent.BundleTypeCodes
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.LottieAnimationViewElement
import app.player.PagerController
import app.player.ParamInfo
import app.player.PointsProgressViewElement
import app.player.StickerViewElement
import app.player.TextViewElement
import app.player.ViewPagerView
import app.interaction2.ScreenTimeShareFragment
import app.pool.ResourceCache
import app.screentime.ScreenTimeProviders
import app.screentime2.ScreenTimeSettingRepo
import app.sticker2.StickerRecord
import app.widget2.EventTracker
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.bean.ShareStickerExtendInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimePageInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo
import com.taltato.hearthstone.screentime.brarefen.repository.datastore.ShareSTDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import fragment.registry.FragmentRegistry
import launcher.usage.ScreenTimeManager

/**
 * Screen time card provider. Layouts, share API levels and the authority come from fixed
 * overrides, and the card content is assembled by the private builders below.
 */
class ScreenTimeProvider : BaseScreenTimeProvider() {

    /**
     * The same authority string keys the fragment registration in onCreate and names this provider
     * in every AOD CardInfo built here.
     */
    override fun getProviderClassName(): String = "com.taltato.hearthstone.authority.SCREEN_TIME"

    /**
     * Registers the share fragment before delegating to the base class, so the mapping exists once
     * the provider has been created.
     */
    override fun onCreate(): Boolean {
        // The share history screen (ShareHistoryActivity) finds this card's fragment by its authority.
        FragmentRegistry.register(getProviderClassName(), ScreenTimeShareFragment::class.java)
        return super.onCreate()
    }

    override fun getShareApiLevel(): Int = 1

    @LayoutRes
    override fun getNoPermissionLayout(): Int = R.layout.widget_screen_time_no_permission

    @LayoutRes
    override fun getNormalLayout(): Int = R.layout.widget_screen_time

    @LayoutRes
    override fun getOverLimitLayout(): Int = R.layout.widget_screen_time_overlimit

    @LayoutRes
    override fun getAodLayout(): Int = R.layout.widget_screen_aod_time

    @LayoutRes
    override fun getAodNoPermissionLayout(): Int = R.layout.widget_screen_time_aod_no_permission

    override fun isSupportServiceAvailable(): Boolean = true

    override fun getMinServiceShareApiLevel(): Int = 1

    /**
     * Adds only the expression page, at index 0, and only while the stored position for this
     * widget is 0. On any other stored position nothing is added to cardInfo, so the expression
     * page is not rebuilt.
     */
    private suspend fun buildExpressionCard(
        context: Context,
        cardInfo: CardInfo,
        widgetId: Int,
        screenTimeState: Int,
        options: Bundle?
    ) {
        val currentPosition = ScreenTimeManager.getWidgetTime(widgetId)
        if (currentPosition == 0) {
            val viewPagerInfoBuilder = ViewPagerView(R.id.view_pager)
            val layoutDescriptor = buildExpressionPage(
                context,
                options,
                screenTimeState,
                isAod = false,
                widgetId = widgetId
            )
            viewPagerInfoBuilder.setItemView(
                0,
                layoutDescriptor
            )
            cardInfo.addViews(viewPagerInfoBuilder)
        }
    }

    /**
     * 绑定页面切换指示
     */
    private fun bindChangePositionViewPager(cardInfo: CardInfo, widgetId: Int) {
        // Sends the stored pager position as the pager's current item without rebuilding any page
        // content; used for refresh bit 1.
        val currentPosition = ScreenTimeManager.getWidgetTime(widgetId)
        CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId:$widgetId , bindChangePositionViewPagerInfo, position:$currentPosition")
        val viewPagerInfoBuilder = ViewPagerView(R.id.view_pager)
        viewPagerInfoBuilder.setCurrentItem(currentPosition)
        cardInfo.addViews(viewPagerInfoBuilder)
    }

    /**
     * Rebuilds one pager page. Index 0 gets the expression page; any other index gets the time or
     * over-limit page at slot 1. If obtainConfigBean returns null for a non-zero index, no page is
     * set and only the scroll step below runs.
     */
    private suspend fun buildScreenTimeCard(
        context: Context,
        cardInfo: CardInfo,
        widgetId: Int,
        screenTimeState: Int,
        options: Bundle?,
        pageIndex: Int,
        isAod: Boolean
    ) {

        val viewPagerInfoBuilder = ViewPagerView(R.id.view_pager)
        if (pageIndex == 0) {
            val layoutDescriptor =
                buildExpressionPage(
                    context,
                    options,
                    screenTimeState,
                    false,
                    widgetId
                )
            viewPagerInfoBuilder.setItemView(
                0,
                layoutDescriptor
            )
        } else {
            val configBean = obtainConfigBean(context, widgetId)
            if(configBean != null) {
                val layoutDescriptor =
                    buildTimeCardByState(
                        context,
                        options,
                        screenTimeState,
                        configBean,
                        isAod,
                        widgetId
                    )
                // The time page always goes to slot 1, matching the adapter order built in
                // buildViewPagerCard.
                viewPagerInfoBuilder.setItemView(1, layoutDescriptor)
            }
        }

        // The smooth scroll to pageIndex is skipped while checkBrareFenEnabled is true, so the
        // pager keeps its current page.
        val haveBrareFen = checkBrareFenEnabled(context, widgetId)
        if (!haveBrareFen) {
            viewPagerInfoBuilder.setCurrentItemSmooth(pageIndex, true)
        }
        cardInfo.addViews(viewPagerInfoBuilder)
    }

    /***
     * 用于设置语气
     */
    private suspend fun buildExpressionPage(
        context: Context,
        options: Bundle?,
        screenTimeState: Int,
        isAod: Boolean,
        widgetId: Int
    ): LayoutDescriptor {
        // Builds page 0: a Lottie animation tinted by the state colour, plus a sticker container
        // whose visibility is decided below.
        CardLabLogger.debugTagged("ScreenTimeProvider", "buildExpressionPage , widgetId:$widgetId")
        val maxFontSize = HeightScaler.scaleByHeight(options, 451f, 228f)
        val imageSize = HeightScaler.scaleByHeight(options, 451f, 135f)
        val layoutBuilder = LayoutDescriptor(R.layout.widget_screen_time_item_expression)

        var lottieAnimationView2 = LottieAnimationViewElement(R.id.lottie_view)
        lottieAnimationView2.setVisibility(View.VISIBLE)
        lottieAnimationView2.setWidth(imageSize.toInt())
        lottieAnimationView2.setHeight(maxFontSize.toInt())
        lottieAnimationView2.setLoop(false)

        if (isAod) {
            // On the AOD card the animation is shown as its final frame (progress 1, no loop), and
            // getLottieRes is called with a second argument of true.
            lottieAnimationView2.setProgress(1f)
            lottieAnimationView2.setPlayOnce(true)
            lottieAnimationView2.setAnimation(getLottieRes(screenTimeState, true))
        } else {
            // On the normal card the second argument to getLottieRes is the result of
            // throttleUpdate(widgetId, true) rather than a constant, and the animation is
            // restarted from frame 0 to play once.
            lottieAnimationView2.setAnimation(
                getLottieRes(
                    screenTimeState,
                    throttleUpdate(widgetId, true)
                )
            )
            lottieAnimationView2.setProgress(0f)
            lottieAnimationView2.setPlayOnce(true)
            lottieAnimationView2.playAnimation()
        }

        // The tint depends on both the state and whether this is the AOD card.
        lottieAnimationView2.setPorterDuffColorFilter(
            getStateTextColor(screenTimeState, isAod)
        )

        val stickerViewInfo = StickerViewElement(R.id.screen_time_container)

        // When shouldShowBrareFen is false the sticker is hidden and the page returns early,
        // without reading the share cache.
        if (!shouldShowBrareFen(context, widgetId)) {
            stickerViewInfo.setStickerVisible(false)
            layoutBuilder.addViewInfo(lottieAnimationView2, stickerViewInfo)
            return layoutBuilder
        }

        // A sticker that passes every check below is still hidden while checkBrareFenEnabled is
        // true; it is only made visible when that check is false.
        val shouldShowSticker = !checkBrareFenEnabled(context, widgetId)

        // The shared record comes from the per-widget ResourceCache. The sticker shows only if all
        // of these hold: the record exists, its extraInfo is non-empty, and its dayTimestamp falls
        // on the same day as now. A null timestamp is passed as 0L. ShareStickerInfo.fromJson must
        // also parse the value. Every other branch hides the sticker.
        val shareScreenTimeConfigBean = ResourceCache.obtain(context, widgetId)
            .obtainShareScreenTimeConfigBean(widgetId)

        if (shareScreenTimeConfigBean != null) {
            val extraInfo = shareScreenTimeConfigBean.extraInfo
            if (extraInfo != null) {
                val stickerInfo =
                    if (extraInfo.isNotEmpty() && DateHelper.isSameDay(
                            shareScreenTimeConfigBean.dayTimestamp ?: 0L,
                            System.currentTimeMillis()
                        )
                    ) {
                        extraInfo
                    } else {
                        null
                    }
                if (stickerInfo != null) {
                    val stickerInfoData = ShareStickerInfo.fromJson(stickerInfo)
                    if (stickerInfoData != null) {
                        stickerViewInfo.setSticker(stickerInfoData)
                        stickerViewInfo.setStickerVisible(shouldShowSticker)
                    } else {
                        stickerViewInfo.setStickerVisible(false)
                    }
                } else {
                    stickerViewInfo.setStickerVisible(false)
                }
            } else {
                stickerViewInfo.setStickerVisible(false)
            }
        } else {
            stickerViewInfo.setStickerVisible(false)
        }

        layoutBuilder.addViewInfo(lottieAnimationView2, stickerViewInfo)

        return layoutBuilder
    }

    /**
     * 绑定页面切换
     */
    private fun bindPageListener(cardInfo: CardInfo) {
        // Calls setPageListener on the page indicator with the pager's view id as an int
        // parameter, linking the indicator to R.id.view_pager on the rendered card.
        val callMethodInfo = CallMethodInfo(R.id.screen_time_page_indicator, "setPageListener")
        val paramInfo = ParamInfo(BundleTypeCodes.getIntCode(), R.id.view_pager)
        callMethodInfo.setParams(paramInfo)

        cardInfo.addCustomInfo(
            callMethodInfo
        )
    }

    private fun bindNoPermissionView(
        options: Bundle?,
        cardInfo: CardInfo
    ) {
        // Scales the no-permission text through HeightScaler. It attaches the intent from
        // buildSettingsIntent to a click on that same text view.
        val textSize = HeightScaler.scaleByHeight(options, 451f, 52f)
        val noPermissionTextInfo = TextViewElement(R.id.tv_no_permission)
        noPermissionTextInfo.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        cardInfo.addViews(noPermissionTextInfo)

        val pagerAction = PagerController(R.id.tv_no_permission)

        val intent = buildSettingsIntent()
        pagerAction.setOnClickIntent(intent)

        cardInfo.addActions(pagerAction)
    }

    /**
     * Reports whether an incoming sticker differs from the one stored for its slot. Id "0" is
     * compared with slot 0 and id "1" with slot 1, using the first value emitted by
     * ScreenTimeSettingRepo.observeStickerInfo. A null stored value or a null context leaves the
     * old value as "", so any non-empty jsonStr counts as changed. Any other id returns false, so
     * updateBrareFenData neither counts nor pushes it.
     */
    private suspend fun isStickerChanged(widgetId: Int, stickerInfo: ShareStickerInfo): Boolean {
        return when (stickerInfo.id) {
            "0" -> {
                // sticker one
                var oldStickerInfo: String = ""
                context?.let {
                    oldStickerInfo =
                        ScreenTimeSettingRepo.observeStickerInfo(
                            it,
                            widgetId,
                            0
                        ).first() ?: ""
                }
                oldStickerInfo != stickerInfo.jsonStr
            }

            "1" -> {
                // sticker two
                var oldStickerInfo: String = ""
                context?.let {
                    oldStickerInfo =
                        ScreenTimeSettingRepo.observeStickerInfo(
                            it,
                            widgetId,
                            1
                        ).first() ?: ""
                }
                oldStickerInfo != stickerInfo.jsonStr
            }

            else -> {
                // unknown sticker
                false
            }
        }
    }

    /**
     * Builds page 1 when usage is within the limit. It shows a points progress view driven by the
     * usage percentage and hour and minute text. Its sticker is read from the sticker database
     * table, not from ResourceCache as on the expression page.
     */
    private suspend fun buildTimeCard(
        context: Context,
        options: Bundle?,
        configBean: ScreenTimeConfigBean,
        isAod: Boolean,
        widgetId: Int
    ): LayoutDescriptor {
        val usageTime = configBean.usageTime
        val usagePercentage = configBean.obtainPercentage()

        // usageTime is split into whole hours and leftover minutes. For example, 135 gives hour 2
        // and minute 15. For 45, hour is 0, so both hour views are GONE and only "45" with its
        // unit shows.
        val hour = usageTime / 60
        val minute = usageTime % 60
        val unitSize = HeightScaler.scaleByHeight(options, 451f, 52f)
        val numberSize = HeightScaler.scaleByHeight(options, 451f, 104f)

        // The AOD and normal cards use different item layouts but fill the same view ids.
        val layoutBuilder = LayoutDescriptor(
            if (isAod) R.layout.widget_screen_time_aod_item_time else R.layout.widget_screen_time_item_time
        )

        val pointProgress = PointsProgressViewElement(R.id.ppv)
        pointProgress.setVisibility(View.VISIBLE)
        val pointsProgressConfig = buildPointsProgressConfig(context, usagePercentage, isAod)
        applyPointsProgressView(pointProgress, pointsProgressConfig)

        val hourNumTv = TextViewElement(R.id.tv_hour)
        hourNumTv.setVisibility(if (hour > 0) View.VISIBLE else View.GONE)
        hourNumTv.setText(hour.toString())
        hourNumTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, numberSize)

        val hourUnitTv = TextViewElement(R.id.tv_hour_unit)
        hourUnitTv.setVisibility(if (hour > 0) View.VISIBLE else View.GONE)
        hourUnitTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, unitSize)

        val minuteNumTv = TextViewElement(R.id.tv_minute)
        minuteNumTv.setText(minute.toString())
        minuteNumTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, numberSize)

        val minuteUnitTv = TextViewElement(R.id.tv_minute_unit)
        minuteUnitTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, unitSize)

        val stickerViewInfo = StickerViewElement(R.id.sticker_view)

        // Same early exit as on the expression page: without shouldShowBrareFen the sticker is
        // hidden and the database is not queried.
        if (!shouldShowBrareFen(context, widgetId)) {
            stickerViewInfo.setStickerVisible(false)
            layoutBuilder.addViewInfo(
                pointProgress,
                hourNumTv,
                hourUnitTv,
                minuteNumTv,
                minuteUnitTv,
                stickerViewInfo
            )
            return layoutBuilder
        }

        // Sticker visibility follows the expression page's rules. Here the entity comes from
        // ShareSTDatabase by widget id and uses extraInfoJson and dayTimestampMillis.
        val stickDao = ShareSTDatabase.getInstance(context).stickerDao()
        val shouldShowSticker = !checkBrareFenEnabled(context, widgetId)
        val shareStickerEntity = stickDao.getByWidgetId(widgetId)

        if (shareStickerEntity != null) {
            val extraInfo = shareStickerEntity.extraInfoJson
            if (extraInfo != null) {
                val stickerInfo =
                    if (extraInfo.isNotEmpty() && DateHelper.isSameDay(
                            shareStickerEntity.dayTimestampMillis ?: 0L,
                            System.currentTimeMillis()
                        )
                    ) {
                        extraInfo
                    } else {
                        null
                    }
                if (stickerInfo != null) {
                    val stickerInfoData = ShareStickerInfo.fromJson(stickerInfo)
                    if (stickerInfoData != null) {
                        stickerViewInfo.setSticker(stickerInfoData)
                        stickerViewInfo.setStickerVisible(shouldShowSticker)
                    } else {
                        stickerViewInfo.setStickerVisible(false)
                    }
                } else {
                    stickerViewInfo.setStickerVisible(false)
                }
            } else {
                stickerViewInfo.setStickerVisible(false)
            }
        } else {
            stickerViewInfo.setStickerVisible(false)
        }

        layoutBuilder.addViewInfo(
            pointProgress,
            hourNumTv,
            hourUnitTv,
            minuteNumTv,
            minuteUnitTv,
            stickerViewInfo
        )

        return layoutBuilder
    }

    /**
     * Builds page 1 for the over-limit state with one layout for both cards. It shows total usage
     * as buildTimeCard does, plus the time over the limit as compact text.
     */
    private suspend fun buildOverLimitCard(
        context: Context,
        options: Bundle?,
        configBean: ScreenTimeConfigBean,
        widgetId: Int
    ): LayoutDescriptor {
        val usageTime = configBean.usageTime
        val limitTime = configBean.limitTime

        val hour = usageTime / 60
        val minute = usageTime % 60

        // Worked example: usageTime 150 and limitTime 90 give overTime 60, so overHour is 1,
        // overMinute is 0 and the text is "1h 0m". The main figures show 2 and 30. With an
        // overTime of 25 the hour part is left out and the text is "25m".
        val overTime = usageTime - limitTime.toLong()
        val overHour = overTime / 60
        val overMinute = overTime % 60

        val limitExceededLabelSize = HeightScaler.scaleByHeight(options, 451f, 26f)
        val unitSize = HeightScaler.scaleByHeight(options, 451f, 52f)
        val numberSize = HeightScaler.scaleByHeight(options, 451f, 104f)

        val layoutBuilder = LayoutDescriptor(R.layout.widget_screen_time_over_limit_item_time)

        val overTimeNumTv = TextViewElement(R.id.tv_over_time)
        overTimeNumTv.setVisibility(View.VISIBLE)

        val overTimeTextBuilder = StringBuilder()
        if (overHour > 0) {
            overTimeTextBuilder.append(overHour).append("h ")
        }
        overTimeTextBuilder.append(overMinute).append("m")
        overTimeNumTv.setText(overTimeTextBuilder.toString())
        overTimeNumTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, unitSize)

        val limitExceededLabelTv = TextViewElement(R.id.tv_over_limit_txt)
        limitExceededLabelTv.setVisibility(View.VISIBLE)
        limitExceededLabelTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, limitExceededLabelSize)

        val hourNumTv = TextViewElement(R.id.tv_hour)
        hourNumTv.setVisibility(if (hour > 0) View.VISIBLE else View.GONE)
        hourNumTv.setText(hour.toString())
        hourNumTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, numberSize)

        val hourUnitTv = TextViewElement(R.id.tv_hour_unit)
        hourUnitTv.setVisibility(if (hour > 0) View.VISIBLE else View.GONE)
        hourUnitTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, unitSize)

        val minuteNumTv = TextViewElement(R.id.tv_minute)
        minuteNumTv.setText(minute.toString())
        minuteNumTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, numberSize)

        val minuteUnitTv = TextViewElement(R.id.tv_minute_unit)
        minuteUnitTv.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, unitSize)


        val stickerViewInfo = StickerViewElement(R.id.sticker_view)

        if (!shouldShowBrareFen(context, widgetId)) {
            stickerViewInfo.setStickerVisible(false)
            layoutBuilder.addViewInfo(
                overTimeNumTv,
                limitExceededLabelTv,
                hourNumTv,
                hourUnitTv,
                minuteNumTv,
                minuteUnitTv,
                stickerViewInfo
            )
            return layoutBuilder
        }

        // Sticker visibility follows the same rules as in buildTimeCard, reading the same database
        // entity for this widget.
        val stickDao = ShareSTDatabase.getInstance(context).stickerDao()
        val shareStickerEntity = stickDao.getByWidgetId(widgetId)
        val shouldShowSticker = !checkBrareFenEnabled(context, widgetId)

        if (shareStickerEntity != null) {
            val extraInfo = shareStickerEntity.extraInfoJson
            if (extraInfo != null) {
                val stickerInfo =
                    if (extraInfo.isNotEmpty() && DateHelper.isSameDay(
                            shareStickerEntity.dayTimestampMillis ?: 0L,
                            System.currentTimeMillis()
                        )
                    ) {
                        extraInfo
                    } else {
                        null
                    }
                if (stickerInfo != null) {
                    val stickerInfoData = ShareStickerInfo.fromJson(stickerInfo)
                    if (stickerInfoData != null) {
                        stickerViewInfo.setSticker(stickerInfoData)
                        stickerViewInfo.setStickerVisible(shouldShowSticker)
                    } else {
                        stickerViewInfo.setStickerVisible(false)
                    }
                } else {
                    stickerViewInfo.setStickerVisible(false)
                }
            } else {
                stickerViewInfo.setStickerVisible(false)
            }
        } else {
            stickerViewInfo.setStickerVisible(false)
        }

        layoutBuilder.addViewInfo(
            overTimeNumTv,
            limitExceededLabelTv,
            hourNumTv,
            hourUnitTv,
            minuteNumTv,
            minuteUnitTv,
            stickerViewInfo
        )
        return layoutBuilder
    }

    /**
     * The AOD card subscribes to screen off as well as screen on, time and time zone changes. The
     * normal card leaves out screen off and instead enables view resumed and stopped
     * notifications. Either configuration becomes the card's schedule info.
     */
    private fun addBroadcastFilters(cardInfo: CardInfo, isAod: Boolean) {
        val broadcastConfig = BroadcastConfig()
        if (isAod) {
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.SCREEN_OFF,
                BroadcastEvent.SCREEN_ON,
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE,
            )
        } else {
            broadcastConfig.notifyViewResumed()
            broadcastConfig.notifyViewStopped()
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.SCREEN_ON,
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE,
            )
        }
        cardInfo.setScheduleInfo(broadcastConfig)
    }

    /**
     * State 1 selects the within-limit time page; every other state value selects the over-limit
     * page.
     */
    private suspend fun buildTimeCardByState(
        context: Context,
        options: Bundle?,
        screenTimeState: Int,
        configBean: ScreenTimeConfigBean,
        isAod: Boolean,
        widgetId: Int
    ): LayoutDescriptor {
        return if (screenTimeState == 1) {
            buildTimeCard(context, options, configBean, isAod, widgetId)
        } else {
            buildOverLimitCard(context, options, configBean, widgetId)
        }
    }

    /**
     * Builds the full two-page pager for one card. The pairs carry width and height, and the AOD
     * flag and requested sticker page.
     */
    private suspend fun buildViewPagerCard(
        context: Context,
        widgetId: Int,
        widthAndHeightPair: Pair<Int, Int>,
        configBean: ScreenTimeConfigBean,
        cardInfo: CardInfo,
        options: Bundle?,
        isAodAndStickerPagePair: Pair<Boolean, Int>
    ) {
        val width = widthAndHeightPair.first
        val height = widthAndHeightPair.second

        val isAOD = isAodAndStickerPagePair.first
        val stickerPage = isAodAndStickerPagePair.second

        // The state mapped from the usage percentage drives the background, the expression
        // animation and which page-1 layout is built.
        val usagePercentState = getUsagePercentState(configBean.obtainPercentage())

        val viewPagerInfoBuilder = ViewPagerView(R.id.view_pager)
        viewPagerInfoBuilder.setWidth(width)
        viewPagerInfoBuilder.setHeight(height)

        val pageBuilders = arrayListOf<LayoutDescriptor>()

        // The background is applied only on the normal card, because configureViewPagerOffset
        // returns early for AOD.
        configureViewPagerOffset(viewPagerInfoBuilder, usagePercentState, isAOD)

        val layoutDescriptor =
            buildExpressionPage(context, options, usagePercentState, isAOD, widgetId)
        pageBuilders.add(layoutDescriptor)

        val timeCardDescriptor = buildTimeCardByState(
            context,
            options,
            usagePercentState,
            configBean,
            isAOD,
            widgetId
        )
        viewPagerInfoBuilder.setWidth(width)
        viewPagerInfoBuilder.setHeight(height)
        pageBuilders.add(timeCardDescriptor)

        CardLabLogger.debugTagged(
            "ScreenTimeProvider",
            "widgetId: $widgetId buildVPCardInfo, setCurrentItem:" + ScreenTimeManager.getWidgetTime(
                widgetId
            ) + ", stickerPage:" + stickerPage
        )

        // The order of the adapter list fixes the indices used everywhere else: 0 is the
        // expression page and 1 is the time page.
        viewPagerInfoBuilder.setAdapterData(pageBuilders)

        // A requested stickerPage takes precedence over the position stored for the widget.
        if (stickerPage != -1) {
            viewPagerInfoBuilder.setCurrentItem(stickerPage)
        } else {
            viewPagerInfoBuilder.setCurrentItem(ScreenTimeManager.getWidgetTime(widgetId))
        }

        val pagerAction = PagerController(R.id.view_pager)

        // Usage minutes are stored under "usage" in the page callback result. onPageSelected reads
        // this key back to log the swipe.
        val resultInfo = JsonResult()
        resultInfo.put2("usage", configBean.usageTime)

        pagerAction.registerPageCallback(resultInfo)

        cardInfo.addActions(pagerAction)
        cardInfo.addViews(viewPagerInfoBuilder)
    }

    private fun configureViewPagerOffset(
        viewPagerInfo: ViewPagerView,
        screenTimeState: Int,
        isAod: Boolean
    ) {
        if (isAod) {
            return
        }
        viewPagerInfo.setBackgroundResource(getBackgroundRes(screenTimeState))
    }

    /**
     * Produces the two page entries returned by getBrareFenScreenTimeInfo. For a widget that is
     * not a share receiver, the local config bean is loaded on the IO dispatcher. Its usage, limit
     * and permission then take priority over the shared record. A receiver widget uses only the
     * record. Returns null unless the resolved permission is exactly true, so a missing record
     * with no local bean also gives null.
     */
    private suspend fun buildPageInfoList(
        context: Context,
        stRecord: StickerRecord?,
        isShareReceiverWidget: Boolean
    ): MutableList<ScreenTimePageInfo>? {
        val screenTimeConfigBean =
            if (!isShareReceiverWidget) {
                withContext(Dispatchers.IO) {
                    obtainNormalConfigBean(context)
                }
            } else {
                null
            }
        val hasUsagePermissionValue = if (screenTimeConfigBean != null) {
            screenTimeConfigBean.hasUsagePermission
        } else {
            stRecord?.hasUsagePermission
        }

        return if (hasUsagePermissionValue == true) {
            val userId = stRecord?.userId
            // Both values fall back in the same order: local bean, then record, then 0L. The
            // bean's Int limit is widened to Long.
            val usageTime = screenTimeConfigBean?.usageTime
                ?.let { usageTimeValue ->
                    usageTimeValue
                } ?:  stRecord?.usageTime ?: 0L

            var limitTime = screenTimeConfigBean?.limitTime
                ?.let { limitTimeValue ->
                    limitTimeValue.toLong()
                } ?: stRecord?.limitTime ?: 0L
            val hasUsagePermission = true

            val extraInfo = stRecord?.extraInfo
            val createTime = stRecord?.createTime ?: 0L


            // Both pages carry the same widget info JSON, built with permission set to true. They
            // differ in index and in the extra field: page 0 takes the record's extraInfo and page
            // 1 its extraInfoJson.
            val widgetInfoJson =
                ScreenTimeWidgetInfoBean(usageTime, limitTime, hasUsagePermission).toJsonString()
            val pageInfoFirst = ScreenTimePageInfo(
                0,
                userId,
                widgetInfoJson,
                true,
                extraInfo,
                createTime
            )

            val userId2 = stRecord?.userId
            val widgetInfoJson2 =
                ScreenTimeWidgetInfoBean(usageTime, limitTime, hasUsagePermission).toJsonString()
            val extraInfo2 = stRecord?.extraInfoJson
            val createTime2 = stRecord?.createTime ?: 0L
            val pageInfoSecond = ScreenTimePageInfo(
                1,
                userId2,
                widgetInfoJson2,
                true,
                extraInfo2,
                createTime2
            )
            mutableListOf(pageInfoFirst, pageInfoSecond)
        } else {
            null
        }
    }

    private suspend fun loadWidgetPageInfo(
        context: Context,
        widgetId: Int
    ): List<ScreenTimePageInfo>? {
        // Combines the cached shared record with whether this widget receives shares, then
        // delegates to buildPageInfoList.
        val stRecord = ResourceCache.obtain(context, widgetId)
            .obtainShareScreenTimeConfigBean(widgetId)
        val isShareReceiverWidget = isShareReceiverWidget(context, widgetId)
        return buildPageInfoList(context, stRecord, isShareReceiverWidget)
    }

    /**
     * Pushes the sticker JSON into the ResourceCache slot matching its id, 0 or 1. A null sticker
     * or any other id does nothing. This path calls requireContext rather than the null-checked
     * context used elsewhere.
     */
    private fun handleStickerAction(widgetId: Int, stickerInfo: ShareStickerInfo?) {
        stickerInfo ?: return
        when (stickerInfo.id) {
            "0" -> {
                ResourceCache.obtain(requireContext(), widgetId)
                    .dispatchPush(widgetId, 0, stickerInfo.jsonStr)
            }

            "1" -> {
                ResourceCache.obtain(requireContext(), widgetId)
                    .dispatchPush(widgetId, 1, stickerInfo.jsonStr)
            }
        }
    }

    /**
     * Runs the suspend page-info loading inside runBlocking, so the calling thread waits for it.
     * isSupportShare is false when the list is null, empty, or its first entry lacks permission. A
     * negative stored position is reported as page 0.
     */
    override fun getBrareFenScreenTimeInfo(widgetId: Int): BrareFenScreenTimeInfo {
        return runBlocking {
            val screenTimeWidgetInfoBeanList = loadWidgetPageInfo(requireContext(), widgetId)

            val isSupportShare = screenTimeWidgetInfoBeanList?.firstOrNull()?.hasPermission ?: false
            val widgetTime = ScreenTimeManager.getWidgetTime(widgetId)
            val currentPage = if (widgetTime > 0) widgetTime else 0
            BrareFenScreenTimeInfo(
                isSupportShare,
                currentPage,
                screenTimeWidgetInfoBeanList
            )
        }
    }

    /**
     * Applies share data for one widget in three steps. First it compares and stores the incoming
     * widget info. Then it compares and pushes each sticker listed in the incoming sticker's
     * extend JSON. Finally it chooses between a full rebuild, a one-page refresh or nothing.
     */
    override suspend fun updateBrareFenData(
        widgetId: Int,
        screenTimeWidgetInfoBean: ScreenTimeWidgetInfoBean?,
        stickerInfo: ShareStickerInfo?
    ) {
        var screenTimeBean: ScreenTimeConfigBean? = null
        var updateWidgetInfoFlag = false

        val resourceCache = ResourceCache.obtain(requireContext(), widgetId)
        // The incoming bean is compared with the cached config bean. It is kept only when they
        // differ, nothing is cached, or context is null; otherwise it is set back to null so equal
        // data causes no refresh.
        if (screenTimeWidgetInfoBean != null) {
            screenTimeBean = ScreenTimeConfigBean(
                screenTimeWidgetInfoBean.useTime,
                screenTimeWidgetInfoBean.limitTime.toInt(),
                screenTimeWidgetInfoBean.hasPermission
            )
            updateWidgetInfoFlag =
                if (context != null) {
                    resourceCache.obtainScreenTimeConfigBean(widgetId)
                        ?.isSameData(screenTimeBean)?.not() ?: true
                } else {
                    true
                }
            if (updateWidgetInfoFlag) {
                // Only changed widget info is written back to the per-widget cache.
                ResourceCache.obtain(requireContext(), widgetId).updateWidgetInfo(
                    widgetId,
                    screenTimeWidgetInfoBean
                )
            } else {
                screenTimeBean = null
            }
        }

        var updateStickerCount = 0
        // Each sticker in the extend list is checked and counted on its own. The incoming
        // sticker's id then picks the page: "0" gives 0, "1" gives 1, and any other id or a null
        // sticker gives -1.
        val curScreenTimePage = stickerInfo?.let {
            // An empty extend string skips parsing, so no sticker is counted or pushed.
            val extendInfo = it.extend.takeIf { ext -> ext.isNotEmpty() }
            val extend = extendInfo?.let { ShareStickerExtendInfo.parseJson(it) }

            extend?.allSticker?.forEach { sticker ->
                val isChanged = sticker?.let { safeSticker -> isStickerChanged(widgetId, safeSticker) } == true

                if (isChanged) {
                    updateStickerCount++
                    handleStickerAction(widgetId, sticker)
                }
            }

            when (it.id) {
                "0" -> {
                    0
                }

                "1" -> {
                    1
                }

                else -> {
                    // unknown sticker
                    -1
                }
            }
        } ?: -1

        // -1 is not stored, so the last stored position is kept, and
        // buildViewPagerCard treats a -1 stickerPage as "use the stored position".
        if (curScreenTimePage != -1) context?.let {
            ScreenTimeManager.putWidgetTimeKey(widgetId, curScreenTimePage)
        }

        CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId:$widgetId, newScreenTimeBean:$screenTimeBean  updateStickerCount:$updateStickerCount")

        // Decision examples: changed widget info or two changed stickers rebuild the whole widget
        // through initAppWidget with the target page. One changed sticker with page 1 refreshes
        // only the time detail page (bit 8). One changed sticker with page -1 refreshes nothing.
        if (screenTimeBean != null || updateStickerCount > 1) {
            CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId:$widgetId, share refreshWidgetByWidgetInfo initAppWidget")
            initAppWidget(widgetId, null, screenTimeBean, null, curScreenTimePage)
        } else if (curScreenTimePage == 0 && updateStickerCount > 0) {
            CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId:$widgetId, share refreshWidgetByWidgetInfo refreshPartCardInfo PAGE_EXPRESSION")
            refreshPartCardInfo(requireContext(), widgetId, 4)
        } else if (curScreenTimePage == 1 && updateStickerCount > 0) {
            CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId:$widgetId, share refreshWidgetByWidgetInfo refreshPartCardInfo PAGE_TIME_DETAIL")
            refreshPartCardInfo(requireContext(), widgetId, 8)
        }
    }

    /**
     * Builds the normal card and its AOD companion with the same config, permission check and
     * sticker page. Without permission each card gets only the no-permission text; otherwise each
     * gets the two-page pager and the indicator listener. The AOD card is attached through
     * setSimpleCard and returned inside the normal card.
     */
    override suspend fun buildScreenTimeCardInfo(
        context: Context,
        pkgName: String,
        options: Bundle,
        configBean: ScreenTimeConfigBean,
        widgetId: Int,
        stickerPage: Int
    ): CardInfo {
        val widgetConfig = WidgetConfig()
        // widgetConfig is handed to buildCardInfo, and hasPermission, width, height and
        // aodLayoutId are read from it only after that call.
        val cardInfo = buildCardInfo(pkgName, options, configBean, widgetConfig)

        val hasPermission = widgetConfig.hasPermission
        val width = widgetConfig.width
        val height = widgetConfig.height
        val aodLayoutId = widgetConfig.aodLayoutId

        if (!hasPermission) {
            bindNoPermissionView(options, cardInfo)
        } else {
            buildViewPagerCard(
                context,
                widgetId,
                Pair(width, height),
                configBean,
                cardInfo, options,
                Pair(false, stickerPage)
            )
            bindPageListener(cardInfo)
        }

        //设置广播；
        addBroadcastFilters(cardInfo, false)

        // The AOD card is a separate CardInfo built on aodLayoutId under this provider's
        // authority.
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, getProviderClassName())
        if (!hasPermission) {
            bindNoPermissionView(options, aodCardInfo)
        } else {
            buildViewPagerCard(
                context,
                widgetId,
                Pair(width, height),
                configBean,
                aodCardInfo, options,
                Pair(true, stickerPage)
            )
            bindPageListener(aodCardInfo)
        }

        //设置广播；
        addBroadcastFilters(aodCardInfo, true)

        //设置非AOD情况下的AOD卡片
        cardInfo.setSimpleCard(aodCardInfo)
        return cardInfo
    }

    /**
     * Widget ids come from CardWidgetManager for the component returned by
     * ScreenTimeProviders.getScreenTimeProvider.
     */
    override fun getWidgetIds(context: Context): IntArray {
        val componentName = ScreenTimeProviders.getScreenTimeProvider()
        return CardWidgetManager.getInstance(context).getWidgetIds(componentName)
    }

    /**
     * Partial rebuild used for refreshes: each set bit of refreshAction adds only its piece to
     * fresh normal and AOD cards. Returns null when the context has no package name. The state is
     * read from widgetConfig after buildCardInfo.
     */
    override suspend fun buildShareCardInfo(
        context: Context,
        options: Bundle,
        configBean: ScreenTimeConfigBean,
        refreshAction: Int,
        widgetId: Int
    ): CardInfo? {
        val pkgName = context.packageName ?: return null

        val widgetConfig = WidgetConfig()
        val cardInfo = buildCardInfo(pkgName, options, configBean, widgetConfig)
        val aodLayoutId = widgetConfig.aodLayoutId
        val usagePercentState = widgetConfig.state

        // refreshAction bits: 1 position, 2 expression, 4 expression page, 8 time detail page
        if (refreshAction and 1 == 1) {
            bindChangePositionViewPager(cardInfo, widgetId)
        }

        // The expression bit affects only the normal card; the AOD card below checks bits 1, 4 and
        // 8.
        if (refreshAction and 2 == 2) {
            buildExpressionCard(
                context,
                cardInfo,
                widgetId,
                usagePercentState,
                options,
            )
        }

        if (refreshAction and 4 == 4) {
            buildScreenTimeCard(
                context,
                cardInfo,
                widgetId,
                usagePercentState,
                options,
                0,
                false,
            )
        }

        // Bits 4 and 8 can both be set, and each call then adds its own pager element, one for
        // page 0 and one for page 1.
        if (refreshAction and 8 == 8) {
            buildScreenTimeCard(
                context,
                cardInfo,
                widgetId,
                usagePercentState,
                options,
                1,
                false
            )
        }

        val aodCardInfo = CardInfo(aodLayoutId, pkgName, getProviderClassName())

        if (refreshAction and 1 == 1) {
            bindChangePositionViewPager(aodCardInfo, widgetId)
        }

        if (refreshAction and 4 == 4) {
            buildScreenTimeCard(
                context,
                aodCardInfo,
                widgetId,
                usagePercentState,
                options,
                0,
                true
            )
        }

        if (refreshAction and 8 == 8) {
            buildScreenTimeCard(
                context,
                aodCardInfo,
                widgetId,
                usagePercentState,
                options,
                1,
                true
            )
        }

        cardInfo.setSimpleCard(aodCardInfo)
        return cardInfo
    }

    /**
     * Stores the new pager position, then requests a partial refresh whose flags use the same bit
     * values as buildShareCardInfo. The flags are 1 when the position differs from the stored one,
     * and 2 when throttleUpdate(widgetId, false) returns true. Example: moving from page 0 to 1
     * with throttleUpdate true gives 1 or 2 = 3.
     */
    override fun onPageSelected(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onPageSelected(widgetId, viewId, position, resultInfo, hostApiLevel)

        CardLabLogger.debugTagged("ScreenTimeProvider", "widgetId: $widgetId onActionPageSelected, position:$position")

        // The old position must be read before putWidgetTimeKey overwrites it; otherwise
        // posChanged would always be 0.
        val curPosition = ScreenTimeManager.getWidgetTime(widgetId)
        ScreenTimeManager.putWidgetTimeKey(widgetId, position)

        val posChanged = (curPosition != position).let { if(it) 1 else 0 }

        var throttleUpdateFlag = (throttleUpdate(widgetId, false)).let {
            if (it) {
                2
            } else {
                0
            }
        }

        context?.let {
            refreshPartCardInfo(it, widgetId, posChanged or throttleUpdateFlag, true)
        }

        // The "usage" value comes from the JsonResult registered in buildViewPagerCard. The swipe
        // is logged only when the host passes that result back.
        resultInfo?.let {
            val usage = it.getLong("usage")
            //slide page event
            EventTracker.logSwipe(widgetId, position, formatUsageTime(usage))
        }
    }

    companion object
}
