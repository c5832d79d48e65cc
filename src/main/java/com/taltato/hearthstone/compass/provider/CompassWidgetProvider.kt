/*
 * Abstract base for compass widget providers that keeps one on/off flag per widget id in the
 * shared ListenerRegistry.flags and redraws through the subclass's updateWidget whenever that flag
 * or the widget options change. A click turns the clicked widget's compass on or off. Turning it
 * on first switches off every other active widget and dispatches a disable event for each, then
 * the click is reported on the IO scope. When the host view stops with the compass on, a delayed
 * message on a lazily created ProviderHandler resets the widget to inactive. Resuming before the
 * delay cancels that message and redraws if the widget size changed.
 */
package com.taltato.hearthstone.compass.provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.device.ScrollStateProvider
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taltato.hearthstone.R
import app.broadcast.ListenerRegistry
import app.card.CardInfo
import app.player.ImageViewElement
import app.player.JsonResult
import compass.CompassEventTrack
import compass.CompassWidgetUtils
import location.LocationInfo
import unnamed.AppDispatchers
import widget.settings.NtWidgetLog
import java.lang.ref.WeakReference

abstract class CompassWidgetProvider : ScrollStateProvider() {

    /**
     * 处理指南针消息的Handler
     */
    private var compassHandler: ProviderHandler? = null

    companion object {
        /**
         * Message code for the delayed reset; arg1 carries the widget id.
         */
        private const val MSG_WAIT_CARD_CHANGE_NTF = 212
        /**
         * Reset delay while the screen is interactive, 15000 ms, against 2000 ms when the screen
         * is off.
         */
        private const val WIDGET_DELAY = 15000L
        private const val WIDGET_DELAY_OFF_SCREEN = 2000L
        /**
         * Authority of the full-size compass; any other authority selects the small-compass
         * disable event and the 1x1 AOD image.
         */
        private const val PROVIDER_AUTHORITY_COMPASS = "com.taltato.hearthstone.authority.compass"
        private const val COMPASS_DISABLED = "disableCompass"
        private const val SMALL_COMPASS_DISABLED = "disableSmallCompass"
    }

    /**
     * 创建ProviderHandler
     */
    abstract fun createHandler(): CompassWidgetProvider.ProviderHandler

    /**
     * 获取handler
     */
    protected fun getHandler(): CompassWidgetProvider.ProviderHandler? {
        // Null until onHostViewStopped has created the handler, so callers use safe calls.
        return compassHandler
    }

    /**
     * 获取当前包名，没有Context时返回"unknown"
     */
    protected fun resolvePackageName(): String {
        return getContext()?.packageName ?: "unknown"
    }

    /**
     * 重置指南针为未激活状态
     *
     * 将该小组件的激活标志置为false，并刷新小组件显示。
     *
     * @param widgetId 小组件的唯一标识符，用于指定需要重置的特定小组件
     */
    fun resetCompassToInactive(widgetId: Int) {
        NtWidgetLog.info("Compass Widget resetCompassToInactive widgetId = $widgetId")
        // Clears the flag directly and leaves any pending reset message in place.
        ListenerRegistry.flags.put(widgetId, false)
        updateWidget(widgetId, null, null)
    }


    /**
     * 处理视图点击事件的重写方法
     *
     * 根据点击信息中的"compassEnabled"切换指南针状态：开启时先关闭其他已激活的指南针，
     * 然后更新小组件，并上报点击事件。
     *
     * @param widgetId 小组件的唯一标识符
     * @param viewId 视图标识符
     * @param clickInfo 包含点击事件信息的JSON结果对象
     * @param extra 额外的整数参数
     */
    override fun onViewClick(
        widgetId: Int,
        viewId: Int,
        clickInfo: JsonResult?,
        extra: Int
    ) {
        if (clickInfo == null) return

        // Without a "compassEnabled" key the click is ignored. toBoolean treats only "true", in
        // any case, as on, so a value like "yes" counts as off and the click turns the compass on.
        val newState = clickInfo.getString("compassEnabled") ?: return
        val compassEnabled = newState.toBoolean()
        val newCompassEnabled = !compassEnabled
        val compassType = clickInfo.getInt("compassType")
        if (!compassEnabled) {
            // Skips the scan when no widget is currently on.
            if (ListenerRegistry.flags.indexOfValue(true) >= 0) {
                val flagArray = ListenerRegistry.flags
                for (i in 0 until flagArray.size()) {
                    val flagWidgetId = flagArray.keyAt(i)
                    val isWidgetOpen = flagArray.valueAt(i)
                    if (isWidgetOpen) {
                        ListenerRegistry.flags.put(flagWidgetId, false)
                        // The flag is cleared at once, but the disable event is sent later on the
                        // main scope, after the card meta info has been read on the IO dispatcher.
                        AppDispatchers.mainScope().launch {
                            val cardMetaInfo = withContext(Dispatchers.IO) {
                                container?.getCardMetaInfo(flagWidgetId)
                            }
                            // A null container or null meta info falls to the else branch and
                            // sends the small-compass event.
                            if (cardMetaInfo?.authority == PROVIDER_AUTHORITY_COMPASS) {
                                ListenerRegistry.dispatch(COMPASS_DISABLED, flagWidgetId)
                            } else {
                                ListenerRegistry.dispatch(SMALL_COMPASS_DISABLED, flagWidgetId)
                            }
                        }
                    }
                }
            }
            // Set after the loop, so the clicked widget is left as the only active one.
            ListenerRegistry.flags[widgetId] = true
            updateWidget(widgetId, null, null)
        } else {
            ListenerRegistry.flags.put(widgetId, false)
            updateWidget(widgetId, null, null)
        }
        // Reports the state after the click, for example "false" in clickInfo gives
        // newCompassEnabled true.
        AppDispatchers.ioScope().launch {
            CompassEventTrack.instance.trackCompassOnClick(
                widgetId,
                CompassEventTrack.instance.boolToInt(newCompassEnabled),
                0,
                compassType
            )
        }
    }

    /**
     * 当宿主视图被恢复时调用的回调方法
     *
     * 若该小组件的指南针处于激活状态，移除待执行的重置消息，并检查容器是否变化。
     *
     * @param widgetId 小组件的唯一标识符，用于区分不同的小组件实例
     * @param extra 额外的参数整数值，可用于传递附加信息
     */
    override fun onHostViewResumed(widgetId: Int, extra: Int) {
        NtWidgetLog.info("Compass Widget onHostViewResumed: $widgetId")
        // Only an active widget cancels the reset and rechecks its size.
        if (ListenerRegistry.flags.get(widgetId) == true) {
            // Removes every pending reset message, whatever widget id its arg1 holds.
            getHandler()?.removeMessages(MSG_WAIT_CARD_CHANGE_NTF)
            refreshContainer(widgetId)
        }
    }

    /**
     * 当宿主视图停止时调用的回调方法
     * 若该小组件的指南针处于激活状态，延迟发送消息以将其重置为未激活状态
     *
     * @param widgetId 小部件的唯一标识符，用于区分不同的小部件实例
     * @param extra 额外的参数
     */
    override fun onHostViewStopped(widgetId: Int, extra: Int) {
        // Without a Context no reset is scheduled.
        val context = getContext() ?: return
        val delayMillis = if (CompassWidgetUtils.isScreenInteractive(context)) {
            // 屏幕处于点亮状态
            WIDGET_DELAY
        } else {
            // 屏幕已熄灭
            WIDGET_DELAY_OFF_SCREEN
        }
        // Inactive widgets schedule nothing, because they are already in the reset state.
        if (ListenerRegistry.flags.get(widgetId) == true) {
            if (compassHandler == null) {
                compassHandler = createHandler()
            }
            val msg = Message.obtain()
            msg.what = MSG_WAIT_CARD_CHANGE_NTF
            msg.arg1 = widgetId
            // After the delay, ProviderHandler calls resetCompassToInactive with this widget id.
            getHandler()?.sendMessageDelayed(msg, delayMillis)
        }
    }

    /**
     * 当指南针小部件被删除时调用的方法
     *
     * 移除ListenerRegistry中与该小部件ID关联的记录。
     *
     * @param widgetId 被删除小部件的唯一标识符（widget ID）
     */
    override fun onWidgetDelete(widgetId: Int) {
        NtWidgetLog.info("Compass Widget onWidgetDelete: $widgetId")
        // Drops the widget from both shared maps so stale ids are not scanned on later clicks.
        ListenerRegistry.flags.remove(widgetId)
        ListenerRegistry.counts.remove(widgetId)
    }

    /**
     * 当小部件请求更新时调用的函数
     *
     * 保存小部件配置，将指南针标记为未激活，并重新渲染小部件界面。
     *
     * @param widgetId 需要更新的小部件ID，用于标识具体的小部件实例
     * @param options  小部件的配置选项
     * @param flags    额外的整数参数
     */
    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, flags: Int) {
        // Stores the size from options before the redraw.
        CompassWidgetUtils.storeWidgetSize(options, widgetId)
        // A requested update always leaves the compass off.
        ListenerRegistry.flags.put(widgetId, false)
        updateWidget(widgetId, null, options)
    }

    /**
     * 当小部件大小发生变化时调用的方法
     *
     * 使用新的配置信息重新绘制小部件。
     *
     * @param widgetId 小部件的唯一标识符
     * @param options 包含小部件最新配置信息的Bundle对象
     * @param flags 额外的整数参数
     */
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, flags: Int) {
        NtWidgetLog.info("Compass Widget onWidgetSizeChange: $widgetId")
        // Unlike onWidgetRequestUpdate, this keeps the current on/off flag.
        updateWidget(widgetId, null, options)
    }

    /**
     * 刷新容器中的小部件内容
     *
     * 在IO线程获取小部件的配置信息，若容器发生变化则更新小部件。
     *
     * @param widgetId 小部件的唯一标识符，用于定位需要更新的小部件
     */
    private fun refreshContainer(widgetId: Int) {
        AppDispatchers.mainScope().launch {
            // If container is null, the options are null and are passed on as they are to the size
            // check.
            val options = withContext(Dispatchers.IO) {
                container?.getWidgetBundle(widgetId)
            }
            // The widget is redrawn only when isWidgetSizeUnchanged returns false.
            if (!CompassWidgetUtils.isWidgetSizeUnchanged(options, widgetId)) {
                NtWidgetLog.info("Compass Widget containerChanged: $widgetId")
                updateWidget(widgetId, null, options)
            }
        }
    }

    /**
     * 更新小部件
     *
     * @param widgetId 小部件的唯一标识符
     * @param location 位置信息，可为null
     * @param options 更新选项，包含小部件的尺寸和其他属性
     */
    abstract fun updateWidget(
        widgetId: Int,
        location: LocationInfo?,
        options: Bundle?
    )

    /**
     * 构建AOD状态下的指南针视图
     */
    fun buildAodView(authority: String): CardInfo {
        val remoteViews = createRemoteViews(R.layout.widget_compass_aod, authority)
        val imageViewElement = ImageViewElement(R.id.iv_aod)
        // The full compass authority gets compass_aod, and every other authority gets
        // compass_aod_1x1.
        if (authority == PROVIDER_AUTHORITY_COMPASS) {
            imageViewElement.setImageResource(R.drawable.compass_aod)
        } else {
            imageViewElement.setImageResource(R.drawable.compass_aod_1x1)
        }
        remoteViews.addViews(imageViewElement)
        return remoteViews
    }

    fun createRemoteViews(
        layoutId: Int,
        authority: String
    ): CardInfo {
        // The package name falls back to "unknown" when there is no Context.
        return CardInfo(layoutId, resolvePackageName(), authority)
    }

    /**
     * CompassProvider的Handler，收到延迟消息后将指南针重置为未激活状态
     */
    class ProviderHandler(looper: Looper, provider: CompassWidgetProvider) :
        Handler(looper) {
        /**
         * A weak reference, so a queued message does not keep the provider alive; if it has been
         * collected, the reset is skipped.
         */
        private val providerRef = WeakReference(provider)

        override fun handleMessage(msg: Message) {
            // Messages with any other what value are ignored.
            when (msg.what) {
                MSG_WAIT_CARD_CHANGE_NTF -> {
                    val current = providerRef.get()
                    current?.resetCompassToInactive(msg.arg1)
                }
            }
        }
    }
}
