/*
 * Builds the duration-style screen-time card from a ScreenTimeConfigBean. buildScreenTimeCardInfo
 * hands a new WidgetConfig to buildCardInfo and then reads permission, size and AOD layout from
 * it. With permission the card gets hour and minute views; without it, a no-permission prompt. The
 * same choice is repeated on a second CardInfo built from the AOD layout, which setSimpleCard
 * attaches to the first, so the returned object carries both. addActionFilters gives each card its
 * own broadcast schedule.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.config.WidgetConfig
import app.intent.BroadcastEvent
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.PagerController
import app.player.TextViewElement
import app.screentime.ScreenTimeProviders
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo

class MiddleDurationScreenTimeProvider : BaseScreenTimeProvider() {

    override suspend fun buildShareCardInfo(
        context: Context,
        cardOptions: Bundle,
        configBean: ScreenTimeConfigBean,
        refreshAction: Int,
        widgetId: Int
    ): CardInfo? {
        return null
    }

    override fun getBrareFenScreenTimeInfo(widgetId: Int): BrareFenScreenTimeInfo? {
        return null
    }

    override suspend fun updateBrareFenData(
        widgetId: Int, screenTimeWidgetInfoBean: ScreenTimeWidgetInfoBean?, stickerInfo: ShareStickerInfo?
    ) {

    }

    /**
     * Widget ids come from CardWidgetManager for the provider that ScreenTimeProviders returns for
     * the middle duration card.
     */
    override fun getWidgetIds(context: Context): IntArray {
        val provider = ScreenTimeProviders.getMiddleDurationProvider()
        return CardWidgetManager.getInstance(context).getWidgetIds(provider)
    }

    override suspend fun buildScreenTimeCardInfo(
        context: Context, pkgName: String, cardOptions: Bundle,
        configBean: ScreenTimeConfigBean,
        widgetId: Int,
        stickerPage: Int
    ): CardInfo {
        // The config is read only after buildCardInfo has received it, so whatever buildCardInfo
        // sets on it decides the branch and sizes below.
        val widgetConfig = WidgetConfig()
        val cardInfo = buildCardInfo(pkgName, cardOptions, configBean, widgetConfig)

        val hasPermission = widgetConfig.hasPermission
        val widgetWidth = widgetConfig.width
        val widgetHeight = widgetConfig.height
        val aodLayoutId = widgetConfig.aodLayoutId

        if (widgetConfig.hasPermission) {
            buildDurationCard(
                Pair(widgetWidth, widgetHeight),
                configBean, cardInfo, cardOptions, Pair(false, stickerPage)
            )
        } else {
            buildNoPermissionCard(cardOptions, cardInfo)
        }
        addActionFilters(cardInfo, false)

        // AOD 卡片
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, getProviderClassName())
        if (hasPermission) {
            buildDurationCard(
                Pair(widgetWidth, widgetHeight),
                configBean, aodCardInfo, cardOptions, Pair(true, stickerPage)
            )
        } else {
            buildNoPermissionCard(cardOptions, aodCardInfo)
        }
        addActionFilters(aodCardInfo, true)
        cardInfo.setSimpleCard(aodCardInfo)

        return cardInfo
    }

    /**
     * Shows only the no-permission text, sized in pixels through HeightScaler. A click on that
     * text fires the intent from buildSettingsIntent.
     */
    private fun buildNoPermissionCard(
        cardOptions: Bundle, cardInfo: CardInfo
    ) {
        val size = HeightScaler.scaleByHeight(cardOptions, 225f, 52f)
        val tvNoPermission = TextViewElement(R.id.tv_no_permission).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
        }
        cardInfo.addViews(tvNoPermission)
        cardInfo.addActions(
            PagerController(R.id.tv_no_permission).apply { setOnClickIntent(buildSettingsIntent()) })
    }

    /**
     * Sizes the container to the widget, picks its background from the AOD flag and the over-limit
     * state, and shows usage time as an hour figure and a minute figure.
     */
    private fun buildDurationCard(
        widget: Pair<Int, Int>,
        configBean: ScreenTimeConfigBean,
        cardInfo: CardInfo,
        cardOptions: Bundle,
        aodAndStickerId: Pair<Boolean, Int>
    ) {
        val usageTime = configBean.usageTime
        // Integer division and remainder split usageTime. For example, 135 gives hours 2 and
        // minutes 15, and 45 gives hours 0 and minutes 45.
        val hours = usageTime / 60
        val minutes = usageTime % 60

        // Both sizes pass the same 225f to HeightScaler and differ only in the last argument, so
        // any rescaling applies to numbers and unit labels alike.
        val textSize28 = HeightScaler.scaleByHeight(cardOptions, 225f, 52f)
        val textSize48 = HeightScaler.scaleByHeight(cardOptions, 225f, 104f)
        val (w, h) = widget
        val fl = BaseView(R.id.fl_duration_container).apply {
            setWidth(w)
            setHeight(h)
            // The AOD check comes first, so an AOD card never gets the over-limit background; only
            // the normal card switches to it when isOverLimit() is true.
            setBackgroundResource(
                if (aodAndStickerId.first) R.drawable.screen_time_aod_bg_2_1
                else if (configBean.isOverLimit()) R.drawable.screen_time_bg_overlimit_2_1
                else R.drawable.screen_time_bg_2_1
            )
        }

        val tvHours = TextViewElement(R.id.tv_hour).apply {
            // With zero hours, both the hour number and its unit are GONE, so 45 renders as "45"
            // plus the minute unit. The minute pair stays visible even at 0.
            setVisibility(if (hours > 0) View.VISIBLE else View.GONE)
            setText(hours.toString())
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize48)
        }

        val tvHourUnit = TextViewElement(R.id.tv_hour_unit).apply {
            setVisibility(if (hours > 0) View.VISIBLE else View.GONE)
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize28)
        }

        val tvMinutes = TextViewElement(R.id.tv_minute).apply {
            setText((minutes).toString())
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize48)
        }

        val tvMinuteUnit = TextViewElement(R.id.tv_minute_unit).apply {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize28)
        }
        cardInfo.addViews(fl, tvHours, tvHourUnit, tvMinutes, tvMinuteUnit)
    }

    /**
     * The AOD schedule listens for SCREEN_OFF as well as time and time-zone changes. The normal
     * schedule drops SCREEN_OFF and instead calls notifyViewResumed and notifyViewStopped first.
     * Either config is attached through setScheduleInfo.
     */
    private fun addActionFilters(cardInfo: CardInfo, isAod: Boolean) {
        val broadcastConfig = BroadcastConfig()
        if (isAod) {
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.SCREEN_OFF,
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE
            )
        } else {
            broadcastConfig.notifyViewResumed()
            broadcastConfig.notifyViewStopped()
            broadcastConfig.setConfigBroadcastEvents(
                BroadcastEvent.TIME_CHANGED,
                BroadcastEvent.TIMEZONE_CHANGE
            )
        }
        cardInfo.setScheduleInfo(broadcastConfig)
    }

    override fun isSupportServiceAvailable(): Boolean = false
    override fun getAodNoPermissionLayout(): Int = R.layout.widget_screen_time_aod_no_permission_2_1
    override fun getAodLayout(): Int = R.layout.widget_screen_aod_time_duration
    override fun getProviderClassName(): String = "com.taltato.hearthstone.authority.SCREEN_TIME_2_1_DURATION"
    override fun getNoPermissionLayout(): Int = R.layout.widget_screen_time_no_permission_2_1
    /**
     * Normal and over-limit use different layouts here, alongside the over-limit background picked
     * in buildDurationCard.
     */
    override fun getNormalLayout(): Int = R.layout.widget_screen_time_duration
    override fun getOverLimitLayout(): Int = R.layout.widget_screen_time_duration_overlimit
}
