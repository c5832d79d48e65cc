/*
 * Builds the small expression screen-time card, a Lottie animation whose resource and tint follow
 * the usage-percentage state. buildScreenTimeCardInfo builds the animated variant when permission
 * is granted and a static, clickable variant otherwise. It repeats that choice on an AOD CardInfo
 * attached with setSimpleCard. buildShareCardInfo serves partial refreshes, adding only the
 * animated views when the refresh flag asks for them. Both schedules from addActionFilters include
 * SCREEN_ON.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import android.os.Bundle
import android.view.View
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.config.WidgetConfig
import app.intent.BroadcastEvent
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.LottieAnimationViewElement
import app.player.PagerController
import app.player.TextViewElement
import app.screentime.ScreenTimeProviders
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo

class SmallScreenTimeProvider : BaseScreenTimeProvider() {

    companion object {
    }

    override suspend fun buildShareCardInfo(
        context: Context, cardOptions: Bundle, configBean: ScreenTimeConfigBean,
        refreshAction: Int, widgetId: Int
    ): CardInfo? {
        // A missing package name ends the method with null before any config or card is built.
        val pkgName = context.packageName ?: return null
        val widgetConfig = WidgetConfig()
        // The base card is returned as is unless bit value 2 of refreshAction is set. Because
        // infix and binds tighter than !=, a refreshAction of 2 or 3 adds the expression views,
        // while 0 or 1 does not.
        val cardInfo = buildCardInfo(pkgName, cardOptions, configBean, widgetConfig)

        // Partial refresh of the expression card
        if (refreshAction and 2 != 0) {
            CardLabLogger.debugTagged(
                "SmallScreenTimeProvider",
                "测试 widgetId:${widgetId}, getPartRefreshCardInfo"
            )
            // A partial refresh always builds the non-AOD animated variant, without checking
            // permission.
            buildExpressionLottieCard(
                widgetId,
                widgetConfig,
                configBean,
                cardInfo,
                cardOptions,
                Pair(false, -1)
            )
        }

        return cardInfo
    }

    override fun getBrareFenScreenTimeInfo(widgetId: Int): BrareFenScreenTimeInfo? {
        return null
    }

    override suspend fun updateBrareFenData(
        widgetId: Int, screenTimeWidgetInfoBean: ScreenTimeWidgetInfoBean?, stickerInfo: ShareStickerInfo?
    ) {

    }

    override fun getWidgetIds(context: Context): IntArray {
        val provider = ScreenTimeProviders.getSmallProvider()
        return CardWidgetManager.getInstance(context).getWidgetIds(provider)
    }

    override suspend fun buildScreenTimeCardInfo(
        context: Context, pkgName: String,
        cardOptions: Bundle,
        configBean: ScreenTimeConfigBean,
        widgetId: Int,
        stickerPage: Int
    ): CardInfo {
        // The config is read only after buildCardInfo has received it, so its permission flag and
        // AOD layout id are whatever buildCardInfo left there.
        val widgetConfig = WidgetConfig()
        val cardInfo = buildCardInfo(pkgName, cardOptions, configBean, widgetConfig)

        val hasPermission = widgetConfig.hasPermission
        val aodLayoutId = widgetConfig.aodLayoutId

        // With permission the animated variant is built. Otherwise the static variant is built,
        // which also puts a settings click action on the container.
        if (hasPermission) {
            buildExpressionLottieCard(
                widgetId,
                widgetConfig,
                configBean, cardInfo, cardOptions, Pair(false, stickerPage)
            )
        } else {
            buildExpressionStaticCard(
                widgetId,
                widgetConfig,
                configBean, cardInfo,
                cardOptions, Pair(true, stickerPage)
            )
        }
        addActionFilters(cardInfo, false)

        // AOD 卡片
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, getProviderClassName())
        if (hasPermission) {
            buildExpressionLottieCard(
                widgetId,
                widgetConfig,
                configBean, aodCardInfo,
                cardOptions, Pair(true, stickerPage)
            )
        } else {
            buildExpressionStaticCard(
                widgetId,
                widgetConfig, configBean, aodCardInfo,
                cardOptions, Pair(true, stickerPage)
            )
        }
        addActionFilters(aodCardInfo, true)
        cardInfo.setSimpleCard(aodCardInfo)

        return cardInfo
    }

    /**
     * Adds the container, the usage text and the animation view. The AOD flag in aodAndStickerId
     * decides whether the animation is shown at its end or played from the start.
     */
    private fun buildExpressionLottieCard(
        widgetId: Int,
        widgetConfig: WidgetConfig,
        configBean: ScreenTimeConfigBean,
        cardInfo: CardInfo,
        cardOptions: Bundle,
        aodAndStickerId: Pair<Boolean, Int>
    ) {
        val widgetWidth = widgetConfig.width
        val widgetHeight = widgetConfig.height

        val isAod = aodAndStickerId.first
        // Height scales from 124f and width from 72f. Both are truncated by toInt when applied, so
        // 71.8 becomes 71.
        val lottieHeight = HeightScaler.scaleByHeight(cardOptions, 225f, 124f)
        val lottieWidth = HeightScaler.scaleByHeight(cardOptions, 225f, 72f)
        val fl = BaseView(R.id.fl_lav_container).apply {
            // The container is resized only when both values are at least 0; a -1 in either leaves
            // the layout's own size.
            if (widgetWidth > -1 && widgetHeight > -1) {
                setWidth(widgetWidth)
                setHeight(widgetHeight)
            }
        }
        // This one state picks both the animation resource and the tint, so the two always follow
        // the same percentage.
        val usagePercentState = getUsagePercentState(configBean.obtainPercentage())
        val lottieAnimationView = LottieAnimationViewElement(R.id.lottie_view).apply {
            setVisibility(View.VISIBLE)
            setWidth(lottieWidth.toInt())
            setHeight(lottieHeight.toInt())
            setLoop(false)
            // AOD shows the final frame (progress 1f) and never calls playAnimation, always asking
            // getLottieRes for the true variant. The normal branch takes that flag from
            // throttleUpdate for this widgetId, rewinds to 0 and plays once.
            if (isAod) {//息屏
                setProgress(1f)
                setPlayOnce(true)
                setAnimation(getLottieRes(usagePercentState, true))
            } else {
                setAnimation(getLottieRes(usagePercentState, throttleUpdate(widgetId, true)))
                setProgress(0f)
                setPlayOnce(true)
                playAnimation()
            }
            // 2. 动态设置颜色（重点）,
            setPorterDuffColorFilter(getStateTextColor(usagePercentState, isAod))
        }
        // Shows the raw usageTime via toString, without an hour and minute split, so 135 appears
        // as "135".
        val tvDesc = TextViewElement(R.id.tv_desc).apply {
            // 使用时间文本
            setText(configBean.usageTime.toString())
        }
        cardInfo.addViews(fl, tvDesc, lottieAnimationView)
    }

    /**
     * Same sizing and state lookup as the animated variant, with three differences. The container
     * is always resized, even with -1 values. The tint is a fixed color. A click on the container
     * fires the settings intent.
     */
    private fun buildExpressionStaticCard(
        widgetId: Int,
        widgetConfig: WidgetConfig,
        configBean: ScreenTimeConfigBean,
        cardInfo: CardInfo,
        cardOptions: Bundle,
        aodAndStickerId: Pair<Boolean, Int>
    ) {
        val widgetWidth = widgetConfig.width
        val widgetHeight = widgetConfig.height

        val isAod = aodAndStickerId.first
        val lottieHeight = HeightScaler.scaleByHeight(cardOptions, 225f, 124f)
        val lottieWidth = HeightScaler.scaleByHeight(cardOptions, 225f, 72f)
        val usagePercentState = getUsagePercentState(configBean.obtainPercentage())
        val fl = BaseView(R.id.fl_lav_container).apply {
            setWidth(widgetWidth)
            setHeight(widgetHeight)
        }
        val lottieAnimationView = LottieAnimationViewElement(R.id.lottie_view).apply {
            setVisibility(View.VISIBLE)
            setWidth(lottieWidth.toInt())
            setHeight(lottieHeight.toInt())
            setLoop(false)
            if (isAod) {
                setProgress(1f)
                setPlayOnce(true)
                setAnimation(getLottieRes(usagePercentState, true))
            } else {
                setAnimation(getLottieRes(usagePercentState, throttleUpdate(widgetId, true)))
                setProgress(1f)
            }
            // 2. 动态设置颜色（重点）,
            setPorterDuffColorFilter(R.color.screen_time_small_expression_color)
        }
        cardInfo.addViews(fl, lottieAnimationView)

        cardInfo.addActions(
            PagerController(R.id.fl_lav_container).apply {
                setOnClickIntent(buildSettingsIntent())
            })
    }

    /**
     * Both schedules include SCREEN_ON, and the AOD one also adds SCREEN_OFF. Only the normal
     * schedule calls notifyViewResumed and notifyViewStopped.
     */
    private fun addActionFilters(cardInfo: CardInfo, isAod: Boolean) {
        val broadcastConfig = BroadcastConfig()
        if (isAod) {
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.SCREEN_OFF,
                BroadcastEvent.SCREEN_ON,
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE
            )
        } else {
            broadcastConfig.notifyViewResumed()
            broadcastConfig.notifyViewStopped()
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.SCREEN_ON,
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE
            )
        }
        cardInfo.setScheduleInfo(broadcastConfig)
    }

    override fun isSupportServiceAvailable(): Boolean {
        return false
    }

    override fun getAodNoPermissionLayout(): Int {
        return R.layout.widget_screen_time_aod_no_permission_expression
    }

    override fun getAodLayout(): Int {
        return R.layout.widget_screen_aod_time_expression
    }

    override fun getProviderClassName(): String {
        return "com.taltato.hearthstone.authority.SCREEN_TIME_1_1_EXPRESSION"
    }

    override fun getNoPermissionLayout(): Int {
        return R.layout.widget_screen_time_no_permission_expression
    }

    override fun getNormalLayout(): Int {
        return R.layout.widget_screen_time_expression
    }

    /**
     * Unlike the normal layout, the over-limit state has a layout of its own here.
     */
    override fun getOverLimitLayout(): Int {
        return R.layout.widget_screen_time_expression_overlimit
    }
}
