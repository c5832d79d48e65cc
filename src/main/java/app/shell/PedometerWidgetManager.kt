/*
 * Builds and pushes the pedometer home-screen card in one of two forms, chosen by the caller's
 * isSupportPlugin flag. updateWidget and initWidget route to initPluginWidget or
 * initRemoteServiceWidget. Each route works out the card size, builds a normal CardInfo with isAod
 * false and a second one with isAod true, and attaches the second via setSimpleCard. It then
 * pushes the serialized result through CardWidgetManager. Both builders share the same root view,
 * the remote service binding, the settings click action when permission is missing, and the
 * refresh schedule.
 */
package app.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.cardbind.CardWidgetManager
import app.card.CardInfo
import app.intent.BroadcastEvent
import app.pedometer.PedometerInfoRepository
import app.pedometer.share.PagerPositionUtils
import app.pedometer.share.ShareCardInfoFactory
import app.pedometer.share.ShareStateHelper
import app.pedometer.tracking.ActivityPermissionHelper
import app.player.BroadcastConfig
import app.player.ConstraintLayoutView
import app.player.IntentData
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.ui.PedometerContainer
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers
import kotlinx.coroutines.Dispatchers

internal object PedometerWidgetManager {

    /**
     * 判断 OS 版本是否不低于 13
     */
    fun isSupportedOsVersion(osVersion: Int): Boolean = osVersion >= 13

    /**
     * Applies the same numeric threshold as isSupportedOsVersion to the host API level, so a host
     * level of 12 yields false and 13 or higher yields true.
     */
    fun isSupportPlugin(hostApiLevel: Int): Boolean = isSupportedOsVersion(hostApiLevel)

    /**
     * Forwards to initWidget with identical arguments, so both entry points behave the same.
     */
    suspend fun updateWidget(
        context: Context,
        widgetId: Int,
        options: Bundle?,
        isSupportPlugin: Boolean,
        hideStickers: Boolean,
        stickerAction: Int = 0
    ) = initWidget(context, widgetId, options, isSupportPlugin, hideStickers, stickerAction)

    /**
     * 统一入口：根据是否支持插件能力初始化卡片
     */
    suspend fun initWidget(
        context: Context,
        widgetId: Int,
        options: Bundle?,
        isSupportPlugin: Boolean,
        hideStickers: Boolean,
        stickerAction: Int = 0
    ) {
        CardLabLogger.d(TAG, "initNormalWidget widgetId $widgetId, isSupportPlugin $isSupportPlugin")
        // The flag comes from the caller and is not recomputed here.
        if (isSupportPlugin) {
            initPluginWidget(context, widgetId, options, hideStickers, stickerAction)
        } else {
            initRemoteServiceWidget(context, widgetId, options)
        }
    }

    /**
     * 插件场景：读取分享贴纸信息后，异步构建并推送卡片
     */
    private suspend fun initPluginWidget(
        context: Context,
        widgetId: Int,
        options: Bundle?,
        hideStickers: Boolean,
        stickerAction: Int
    ) {
        // Sticker data is read on the caller's coroutine, before the launch below, and only while
        // sharing is active for this widget. Otherwise it stays null, and buildPluginView treats
        // that the same as an empty list.
        val stickerInfos =
            if (ShareStateHelper.isSharingActive(context, widgetId)) {
                PedometerInfoRepository.getSharePedometerInfo(context, widgetId)?.stickerInfo
            } else {
                null
            }

        CardLabLogger.d(
            TAG,
            "initNormalWidget widgetId $widgetId, buildRemoteServiceCardInfo, options $options, stickerInfos $stickerInfos"
        )

        // The work runs in a separate app-scope coroutine, so this suspend function returns before
        // the card is built or pushed, and callers cannot await the update.
        AppDispatchers.appScope().launch {
            // 优先使用 options 中的宽高，缺失时从已保存的卡片信息读取
            var width = options?.getInt("width") ?: 0
            var height = options?.getInt("height") ?: 0
            // Bundle.getInt returns 0 for a missing key, so a missing or zero dimension triggers
            // the fallback. For example, options with width 300 and no height would replace both
            // values with the saved ones. If nothing is saved, the 300 and 0 are kept.
            if (width == 0 || height == 0) {
                val widgetInfo = CardWidgetManager.getInstance(context).getWidgetOptions(widgetId)
                if (widgetInfo != null) {
                    width = widgetInfo.getInt("width")
                    height = widgetInfo.getInt("height")
                }
            }
            // PagerPositionUtils.getPosition runs on Dispatchers.IO, not on the
            // launching coroutine's dispatcher.
            val viewPagerPosition = withContext(Dispatchers.IO) {
                PagerPositionUtils.getPosition(context, widgetId)
            }

            // The first build respects the caller's hideStickers flag. The isAod build on 110
            // always hides stickers but keeps the same size, pager position and sticker action.
            val cardInfo = buildPluginView(
                context, widgetId, width, height,
                false, hideStickers, stickerAction, viewPagerPosition, stickerInfos
            )
            cardInfo.setSimpleCard(
                buildPluginView(context, widgetId, width, height,
                    true, true, stickerAction, viewPagerPosition, stickerInfos)
            )

            CardLabLogger.d(TAG, "initNormalWidget widgetId $widgetId, updateAppWidget $cardInfo")
            // The card is sent as the string form of CardInfo, so both variants must already be
            // attached at this point.
            CardWidgetManager.getInstance(context).pushAppWidgetUpdate(widgetId, cardInfo.toString())
        }
    }

    /**
     * 非插件场景：构建 RemoteServiceView 卡片并推送
     */
    private fun initRemoteServiceWidget(
        context: Context,
        widgetId: Int,
        options: Bundle?
    ) {
        // 优先使用 options 中的宽高，缺失时从已保存的卡片信息读取
        var width = options?.getInt("width") ?: 0
        var height = options?.getInt("height") ?: 0
        // Uses the same size fallback as the plugin route, but runs synchronously on the caller's
        // thread.
        if (width == 0 || height == 0) {
            val widgetInfo = CardWidgetManager.getInstance(context).getWidgetOptions(widgetId)
            if (widgetInfo != null) {
                width = widgetInfo.getInt("width")
                height = widgetInfo.getInt("height")
            }
        }
        CardLabLogger.d(TAG, "initNormalWidget widgetId $widgetId, buildRemoteServiceCardInfo")
        // Unlike the plugin route, no sticker, pager or widget-id methods are queued. Only the
        // remote view service binding identifies the widget.
        val cardInfo =
            buildRemoteServiceView(context, widgetId, width, height, false)
        cardInfo.setSimpleCard(
            buildRemoteServiceView(context, widgetId, width, height, true)
        )
        CardWidgetManager.getInstance(context).pushAppWidgetUpdate(widgetId, cardInfo.toString())
    }

    /**
     * 构建插件场景 CardInfo（RemoteServiceViewElement 模式）
     */
    private fun buildPluginView(
        context: Context,
        widgetId: Int,
        width: Int,
        height: Int,
        isAod: Boolean,
        hideStickers: Boolean,
        stickerAction: Int,
        viewPagerPosition: Int,
        stickerInfos: List<*>?
    ): CardInfo {
        // isAod selects an alternate layout. It also disables the periodic and user-present
        // refresh further down.
        val layoutId = if (!isAod) {
            R.layout.widget_pedometer_plugin
        } else {
            R.layout.widget_pedometer_plugin_aod
        }
        val cardInfo = CardInfo(layoutId, context.packageName, AUTHORITY)

        val rootViewId = R.id.pedometer_root_view
        val rootView = ConstraintLayoutView(rootViewId)
        rootView.setWidth(width)
        rootView.setHeight(height)

        // RemoteServiceViewElement：通过 runMethod 调用 PedometerContainer 的方法
        val childId = R.id.pedometer_container
        val remoteServiceView = RemoteServiceViewElement(childId)
        // A stickerAction of 0, the default, sends nothing, so the container is left with whatever
        // it already holds.
        if (stickerAction != 0) {
            remoteServiceView.runMethod(
                PedometerContainer.METHOD_SET_SHARE_STICKER_ACTION,
                Int::class.java to stickerAction
            )
        }
        // Pager position and widget id are always queued, for both the normal and the isAod build.
        remoteServiceView.runMethod(
            PedometerContainer.METHOD_SET_VIEW_PAGER_POSITION,
            Int::class.java to viewPagerPosition
        )
        remoteServiceView.runMethod(
            PedometerContainer.METHOD_SET_WIDGET_ID,
            Int::class.java to widgetId
        )

        // 设置 sticker 信息
        if (!hideStickers && !stickerInfos.isNullOrEmpty()) {
            CardLabLogger.d(TAG, "widgetId $widgetId Show Stickers")
            remoteServiceView.runMethod(
                PedometerContainer.METHOD_SET_SHARE_STICKER_VIEW_VISIBLE, Boolean::class.java to true
            )
            // The list is serialized to a single JSON string because runMethod here passes one
            // typed argument per call.
            val stickerStrValue = ShareCardInfoFactory.gson.toJson(stickerInfos)
            remoteServiceView.runMethod(
                PedometerContainer.METHOD_SET_SHARE_STICKER_INFO, String::class.java to stickerStrValue
            )
        } else {
            CardLabLogger.d(TAG, "widgetId $widgetId Don't Show Stickers")
            // Both calls are still sent with explicit values, so the container always receives a
            // visibility and an info string.
            remoteServiceView.runMethod(
                PedometerContainer.METHOD_SET_SHARE_STICKER_VIEW_VISIBLE, Boolean::class.java to false
            )
            remoteServiceView.runMethod(
                PedometerContainer.METHOD_SET_SHARE_STICKER_INFO, String::class.java to ""
            )
        }

        // The widget id travels as an extra so the bound remote service can tell which widget it
        // is serving.
        val intentData =
            IntentData("com.taltato.action.CONNECT_PEDOMETER", context.packageName)
        intentData.putIntExtra("widget_id", widgetId)
        remoteServiceView.setRemoteViewService(intentData)

        // The root view and the container element are added together, in this order, in one call.
        cardInfo.addViews(rootView, remoteServiceView)
        // The permission check runs once per build, so both the normal and the isAod cards get the
        // settings click when permission is missing.
        bindSettingsIntent(context, widgetId, cardInfo)
        val config = BroadcastConfig()
        config.notifyViewResumed()
        config.notifyViewStopped()
        // Only non-isAod cards subscribe to USER_PRESENT and a one-minute update period. Both
        // kinds still request the resumed and stopped notifications.
        if (!isAod) {
            config.setConfigBroadcastEvents(BroadcastEvent.USER_PRESENT)
            config.setUpdatePeriodMinutes(1)
        }
        cardInfo.setScheduleInfo(config)
        return cardInfo
    }

    /**
     * 构建非插件场景 CardInfo（RemoteServiceView 模式）
     */
    private fun buildRemoteServiceView(
        context: Context,
        widgetId: Int,
        width: Int,
        height: Int,
        isAod: Boolean
    ): CardInfo {
        val layoutId = if (!isAod) {
            R.layout.widget_pedometer_remote_service
        } else {
            R.layout.widget_pedometer_remote_service_aod
        }
        val cardInfo = CardInfo(layoutId, context.packageName, AUTHORITY)

        val rootViewId = R.id.pedometer_root_view
        val rootView = ConstraintLayoutView(rootViewId)
        rootView.setWidth(width)
        rootView.setHeight(height)

        val childId = R.id.pedometer_container
        val remoteServiceView = RemoteServiceViewElement(childId)
        val intentData =
            IntentData("com.taltato.action.CONNECT_PEDOMETER", context.packageName)
        intentData.putIntExtra("widget_id", widgetId)
        remoteServiceView.setRemoteViewService(intentData)

        cardInfo.addViews(rootView, remoteServiceView)
        bindSettingsIntent(context, widgetId, cardInfo)
        val config = BroadcastConfig()
        config.notifyViewResumed()
        config.notifyViewStopped()
        if (!isAod) {
            config.setConfigBroadcastEvents(BroadcastEvent.USER_PRESENT)
            config.setUpdatePeriodMinutes(1)
        }
        cardInfo.setScheduleInfo(config)
        return cardInfo
    }

    /**
     * 未授权时，为根布局绑定点击跳转到计步设置页
     */
    private fun bindSettingsIntent(context: Context, widgetId: Int, cardInfo: CardInfo) {
        val hasPermission = ActivityPermissionHelper.hasPermission(context)
        // When permission is already granted, no click action is added to the root view.
        if (!hasPermission) {
            val pagerController = PagerController(R.id.pedometer_root_view)
            val settingsIntent =
                IntentData("com.taltato.action.PEDOMETER_SETTING", context.packageName)
            settingsIntent.setFlag(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
            settingsIntent.putIntExtra("widget_id", widgetId)
            // The widget id is also used as the request code, so each widget gets its own pending
            // intent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
            // request code.
            val pendingInfo = PendingIntentInfo.createActivityInfo(
                widgetId,
                settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            pagerController.setOnClickIntent(pendingInfo)
            cardInfo.addActions(pagerController)
        }
    }

    private const val TAG = "Pedometer_Widget"
    /**
     * Passed to every CardInfo built here, alongside the package name and the chosen layout.
     */
    private const val AUTHORITY = "com.taltato.hearthstone.authority.pedometer"
}
