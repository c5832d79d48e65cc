/*
 * Builds the shape-style screen-time card, where usage percentage is drawn by a points progress
 * view. buildScreenTimeCardInfo hands a new WidgetConfig to buildCardInfo, then uses its
 * permission flag to choose between the shape view and a no-permission prompt. The same choice is
 * repeated on a second CardInfo from the AOD layout, which setSimpleCard attaches to the returned
 * card. addActionFilters gives the normal and AOD cards separate broadcast schedules.
 */
package com.taltato.hearthstone.screentime.provider

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.config.WidgetConfig
import app.intent.BroadcastEvent
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.PagerController
import app.player.PointsProgressViewElement
import app.player.TextViewElement
import app.screentime.ScreenTimeProviders
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeWidgetInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.BrareFenScreenTimeInfo

class MiddleShapeScreenTimeProvider : BaseScreenTimeProvider() {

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
     * the middle shape card.
     */
    override fun getWidgetIds(context: Context): IntArray {
        val provider = ScreenTimeProviders.getMiddleShapeProvider()
        return CardWidgetManager.getInstance(context).getWidgetIds(provider)
    }

    override suspend fun buildScreenTimeCardInfo(
        context: Context, pkgName: String, cardOptions: Bundle,
        configBean: ScreenTimeConfigBean,
        widgetId: Int,
        stickerPage: Int
    ): CardInfo {
        // The config is read only after buildCardInfo has received it, so its permission flag,
        // size and AOD layout id are whatever buildCardInfo left there.
        val widgetConfig = WidgetConfig()
        val cardInfo = buildCardInfo(pkgName, cardOptions, configBean, widgetConfig)

        val hasPermission = widgetConfig.hasPermission
        val widgetWidth = widgetConfig.width
        val widgetHeight = widgetConfig.height
        val aodLayoutId = widgetConfig.aodLayoutId

        if (widgetConfig.hasPermission) {
            buildShapeCard(
                context,
                Pair(widgetWidth, widgetHeight),
                configBean, cardInfo, Pair(false, stickerPage)
            )
        } else {
            buildNoPermissionCard(cardOptions, cardInfo)
        }
        addActionFilters(cardInfo, false)

        // AOD 卡片
        val aodCardInfo = CardInfo(aodLayoutId, pkgName, getProviderClassName())
        if (hasPermission) {
            buildShapeCard(
                context,
                Pair(widgetWidth, widgetHeight),
                configBean, aodCardInfo, Pair(true, stickerPage)
            )
        } else {
            buildNoPermissionCard(cardOptions, aodCardInfo)
        }
        addActionFilters(aodCardInfo, true)
        cardInfo.setSimpleCard(aodCardInfo)

        return cardInfo
    }

    /**
     * The no-permission text is sized in pixels through HeightScaler, and a click on it fires the
     * intent from buildSettingsIntent.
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
     * Only sizes the container and styles the progress view. No text is set and nothing is scaled
     * from cardOptions, so the look comes from buildPointsProgressConfig.
     */
    private fun buildShapeCard(
        context: Context,
        widget: Pair<Int, Int>,
        configBean: ScreenTimeConfigBean,
        cardInfo: CardInfo,
        aodAndStickerId: Pair<Boolean, Int>
    ) {
        val (w, h) = widget
        val fl = BaseView(R.id.fl_shape_container).apply {
            setWidth(w)
            setHeight(h)
        }
        // The percentage from obtainPercentage and the AOD flag are the only data inputs to
        // buildPointsProgressConfig, so the AOD card differs from the normal one only through that
        // flag.
        val ppv = PointsProgressViewElement(R.id.ppv).apply {
            // The config is built inside apply so that applyPointsProgressView styles this
            // PointsProgressViewElement instance.
            val config =
                buildPointsProgressConfig(context, configBean.obtainPercentage(), aodAndStickerId.first)
            applyPointsProgressView(this, config)
        }
        cardInfo.addViews(fl, ppv)
    }

    /**
     * The AOD schedule adds SCREEN_OFF to the time and time-zone events. The normal one instead
     * calls notifyViewResumed and notifyViewStopped before registering the two time events.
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
    override fun getAodLayout(): Int = R.layout.widget_screen_aod_time_shape
    override fun getProviderClassName(): String = "com.taltato.hearthstone.authority.SCREEN_TIME_2_1_SHAPE"
    override fun getNoPermissionLayout(): Int = R.layout.widget_screen_time_no_permission_2_1
    override fun getNormalLayout(): Int = R.layout.widget_screen_time_shape
    /**
     * Over-limit returns the same layout as the normal state, so going over the limit changes
     * neither this card's layout nor its container background.
     */
    override fun getOverLimitLayout(): Int = R.layout.widget_screen_time_shape
}
