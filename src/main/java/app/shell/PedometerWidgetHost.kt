/*
 * Hosts a pedometer card widget. It records per-widget visibility in PedometerCenter, builds card
 * descriptions and pushes them through CardWidgetManager. Lifecycle callbacks either delegate to
 * PedometerCenter and WidgetRefresher, or start a coroutine that rebuilds the card. A full update
 * sends a large card (remote view, settings button, schedule) with a small variant attached as its
 * simple card. A partial update sends only the settings button, whose click behaviour depends on
 * the cached permissionGranted flag that each resume rechecks.
 */
package app.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.device.ScrollStateProvider
import app.intent.BroadcastEvent
import app.pedometer.tracking.ActivityPermissionHelper
import app.pedometer2.PedometerCenter
import app.pedometer2.WidgetRefresher
import app.player.BroadcastConfig
import app.player.IntentData
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import app.steps.StepManager
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.launch

abstract class PedometerWidgetHost : ScrollStateProvider() {

    /**
     * Holds only true or null after onCreate, then whatever the live check returned on the last
     * resume where it differed. Only true counts as granted in buildSettingsAction.
     */
    private var permissionGranted: Boolean? = null

    override fun onCreate(): Boolean {
        context?.let {
            // takeIf stores true or null, never false. So when permission is missing, the first
            // resume compares false with null, sees a change and pushes a partial update.
            permissionGranted = ActivityPermissionHelper.isPermissionGranted(it).takeIf { granted -> granted } // 记录初始权限状态
        }
        return super.onCreate()
    }

    override fun onHostViewResumed(widgetId: Int, displaySize: Int) {
        PedometerCenter.widgetVisibility.put(widgetId, true)
        getDefaultScope().launch {
            context?.let { ctx ->
                val currentPermission = ActivityPermissionHelper.isPermissionGranted(ctx)
                CardLabLogger.infoTagged(
                    getLogTag(),
                    "onHostViewResumed currentPermission: $currentPermission hasPhysicalPermission: $permissionGranted"
                )
                // Resets StepManager's last update time to 0 before PedometerCenter handles the
                // resume.
                StepManager.setLastUpdateTime(0L)
                PedometerCenter.onHostViewResumed(ctx, widgetId)

                // 权限状态发生变化时，通知卡片更新权限 UI
                if (currentPermission != permissionGranted){
                    // The new state is stored before partlyUpdateWidget runs, so the
                    // buildSettingsAction call it leads to sees the current permission.
                    permissionGranted = currentPermission
                    // also runs even on a null result, so a missing manager or bundle still calls
                    // partlyUpdateWidget, with a null bundle.
                    getWidgetManager()?.getWidgetBundle(widgetId).also {
                        partlyUpdateWidget(widgetId, it)
                    }
                }
            }
        }
    }

    // 暂停
    override fun onHostViewStopped(widgetId: Int, displaySize: Int) {
        CardLabLogger.infoTagged(getLogTag(), "onHostViewStopped")
        // Visibility is updated before WidgetRefresher.refresh() is called, as in onWidgetDelete,
        // where the entry is removed first.
        PedometerCenter.widgetVisibility.put(widgetId, false)
        WidgetRefresher.refresh()
    }

    override fun onAttachWidget(widgetId: Int, displaySize: Int) {
        context?.let { PedometerCenter.updateWidgetContent(it, widgetId, displaySize) }
    }

    override fun onBroadcastReceived(widgetId: Int, broadcast: BroadcastEvent, displaySize: Int) {
        super.onBroadcastReceived(widgetId, broadcast, displaySize)
        WidgetRefresher.refresh()
    }

    override fun onWidgetRequestUpdate(widgetId: Int, widgetBundle: Bundle?, displaySize: Int) {
        fullUpdateWidget(widgetId, widgetBundle)
    }

    override fun onPeriodRefresh(widgetId: Int, displaySize: Int) {
        //每分钟更新一次
        PedometerCenter.onOneMinuteTime(widgetId)
    }

    // 尺寸改变时全量刷新
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, displaySize: Int) {
        fullUpdateWidget(widgetId, options)
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        PedometerCenter.widgetVisibility.remove(widgetId)
        WidgetRefresher.refresh()
    }

    // 强刷：重建完整卡片信息（用于尺寸变更、请求更新）
    private fun fullUpdateWidget(widgetId: Int, widgetBundle: Bundle?) {
        getDefaultScope().launch {
            CardLabLogger.debugTagged(getLogTag(), "fullUpdateWidgetInfo widgetId: $widgetId")
            // Nothing is pushed if the large card is null (no context). A null small variant only
            // leaves the pushed card without a simple card.
            createPedometerCardInfo(widgetId, widgetBundle)?.also { ci ->
                createPedometerCardInfo(widgetId, widgetBundle, true)?.also {
                    ci.setSimpleCard(it)
                }
                getWidgetManager()?.pushAppWidgetUpdate(widgetId, ci.json)
            }
        }
    }

    // 弱刷：局部更新卡片信息并附带 simpleCard
    private fun partlyUpdateWidget(widgetId: Int, widgetBundle: Bundle?) {
        getDefaultScope().launch {
            CardLabLogger.debugTagged(getLogTag(), "partlyUpdateWidgetActionInfo widgetId: $widgetId")
            context?.packageName ?: return@launch
            createPartlyCardInfo(widgetId, widgetBundle)?.also { ci ->
                createPartlyCardInfo(widgetId, widgetBundle, true)?.also {
                    ci.setSimpleCard(it)
                }
                getWidgetManager()?.partUpdateAppWidget(widgetId, ci.json)
            }
        }
    }

    // 构建卡片信息，包含step_view、settings 按钮
    private fun createPedometerCardInfo(widgetId: Int, widgetBundle: Bundle?, isSimple:Boolean = false): CardInfo? {
        val packageName = context?.packageName ?: return null
        // isSimple picks the small card type, and the same flag later decides whether the schedule
        // gets extra triggers.
        val cardType = if (isSimple) getSmallWidgetType() else getLargeWidgetType()
        val cardInfo = CardInfo(cardType, packageName, getProviderClassName())

        val intentData = IntentData("com.taltato.action.CONNECT_PEDOMETER", packageName)
        intentData.putIntExtra("widget_id", widgetId)

        RemoteServiceViewElement(getHostId()).apply{
            // Size comes from the passed bundle, with a fallback to the stored widget bundle (see
            // resolveWidgetSize).
            val (w, h) = resolveWidgetSize(requireContext(), widgetId, widgetBundle)
            setWidth(w)
            setHeight(h)
            setRemoteViewService(intentData)
            cardInfo.addViews(this)
        }

        // 卡片的设置按钮
        cardInfo.addActions(buildSettingsAction(widgetId))

        BroadcastConfig().apply {
            notifyViewResumed()
            notifyViewStopped()
            // Both variants get resume and stop notifications, but only the large card subscribes
            // to USER_PRESENT and a one-minute update period.
            if (!isSimple) {
                setConfigBroadcastEvents(BroadcastEvent.USER_PRESENT)
                setUpdatePeriodMinutes(1)
            }
            cardInfo.setScheduleInfo(this)
        }
        return cardInfo
    }

    // 局部更新专用：只携带设置按钮，不携带任何 RemoteView
    private fun createPartlyCardInfo(widgetId: Int, widgetBundle: Bundle?, isSimple:Boolean = false): CardInfo? {
        val packageName = context?.packageName ?: return null
        val cardType = if (isSimple) getSmallWidgetType() else getLargeWidgetType()
        val cardInfo = CardInfo(cardType, packageName, getProviderClassName())
        // Only the settings action is added, so a partial update changes the button's click
        // behaviour without touching views or schedule.
        cardInfo.addActions(buildSettingsAction(widgetId))
        return cardInfo
    }

    // 构建卡片的设置按钮
    private fun buildSettingsAction(widgetId: Int): PagerController {
        val action = PagerController(getHostId())
        context?.also {
            // 已授权时点击不跳转，未授权时跳转设置页申请权限
            when (permissionGranted == true) {
                true -> action.setOnClickListener(null)
                false -> {
                    // widgetId is passed both as the code and as the widget_id extra.
                    // FLAG_UPDATE_CURRENT lets an existing matching PendingIntent take the new
                    // extras.
                    PendingIntentInfo.factory.createActivityInfo(
                        code = widgetId,
                        intentInfo = IntentData("com.taltato.action.PEDOMETER_SETTING", it.packageName).apply {
                            setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addCategory(Intent.CATEGORY_DEFAULT)
                            putIntExtra("widget_id", widgetId)
                        },
                        flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    ).also {
                        action.setOnClickIntent(it)
                    }
                }

            }
        } ?: kotlin.run {
            // Without a context no settings intent can be built, so the button gets no click
            // handler.
            action.setOnClickListener(null)
        }

        return action
    }

    /**
     * Bundle.getInt gives 0 for a missing key, and a 0 in either dimension makes both values come
     * from the stored widget bundle. Example: width 300 with no height reads both from
     * CardWidgetManager, and if no stored bundle exists the result stays (300, 0).
     */
    private fun resolveWidgetSize(context: Context, widgetId: Int, widgetBundle: Bundle?): Pair<Int, Int> {
        var width = widgetBundle?.getInt("width") ?: 0
        var height = widgetBundle?.getInt("height") ?: 0
        if (width == 0 || height == 0) {
            CardWidgetManager.getInstance(context).getWidgetBundle(widgetId)?.also { bundle ->
                width = bundle.getInt("width")
                height = bundle.getInt("height")
            }
        }
        return Pair(width, height)
    }

    /**
     * Null when the host has no context, so callers silently skip the fetch or push.
     */
    private fun getWidgetManager(): CardWidgetManager? = context?.let { CardWidgetManager.getInstance(it) }

    abstract fun getLargeWidgetType(): Int

    abstract fun getSmallWidgetType(): Int

    abstract fun getProviderClassName(): String

    abstract fun getHostId(): Int

    abstract fun getLogTag(): String
}
