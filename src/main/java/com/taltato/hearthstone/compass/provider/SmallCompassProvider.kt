/*
 * Builds and pushes the card for a small compass widget, choosing between an enabled layout that
 * hosts a remote compass view service and a disabled placeholder layout. updateWidget runs on an
 * application-wide coroutine scope and loads the widget's stored bundle on the IO dispatcher when
 * no extras are passed. It then picks the layout from the widget's flag in ListenerRegistry. Both
 * layouts size a square view from the bundle and attach a click action carrying compassEnabled and
 * compassType. onCreate registers the provider with ListenerRegistry so that key-value events can
 * trigger updates.
 */
package com.taltato.hearthstone.compass.provider

import android.os.Bundle
import app.card.CardInfo
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.IntentData
import app.player.JsonResult
import app.player.PagerController
import app.player.RemoteServiceViewElement
import com.taltato.hearthstone.R
import compass.widget.KeyValueListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.LocationInfo
import app.broadcast.ListenerRegistry
import unnamed.AppDispatchers
import kotlin.math.abs
import kotlin.math.min

/**
 * A provider for the Small Compass
 */
class SmallCompassProvider : CompassWidgetProvider(), KeyValueListener {
    override fun createHandler(): ProviderHandler {
        return ProviderHandler(context!!.applicationContext.mainLooper, this)
    }

    /**
     * For "disableSmallCompass" the value is a widget id and that widget is redrawn; for
     * "serviceDestroy" pending handler messages with code 212 are dropped.
     */
    override fun onKeyValue(key: String, value: Any) {
        if ("disableSmallCompass" == key) {
            updateWidget(value as Int, null, null)
        } else if ("serviceDestroy" == key) {
            getHandler()?.removeMessages(212)
        }
    }

    override fun onCreate(): Boolean {
        ListenerRegistry.addListener(this)
        return super.onCreate()
    }

    private fun createDisabledLayout(options: Bundle?): CardInfo {
        val cardInfo: CardInfo = createRemoteViews(
            R.layout.widget_small_compass_disable,
            "com.taltato.hearthstone.authority.compass.small"
        )
        // The 207 default applies only when options is null; a bundle lacking the key yields 0
        // from getInt.
        val height: Int = options?.getInt("height") ?: 207
        // The side is the smaller of width and height, so a 300 by 207 bundle gives a 207 by 207
        // square.
        val width: Int = min(options?.getInt("width") ?: 207, height)
        val baseView = BaseView(R.id.ll_small_compass_disable)
        baseView.setWidth(width)
        // Height is set from width as well, keeping the view square.
        baseView.setHeight(width)
        cardInfo.addViews(baseView)
        val pagerController = PagerController(R.id.ll_small_compass_disable)
        val jsonResult = JsonResult()
        jsonResult.put2("compassEnabled", false)
        jsonResult.put2("compassType", 0)
        pagerController.setOnClickListener(jsonResult)
        cardInfo.addActions(pagerController)
        return cardInfo
    }

    override fun updateWidget(widgetId: Int, updateLocation: LocationInfo?, extras: Bundle?) {
        AppDispatchers.applicationScope().launch {
            var bundle: Bundle? = extras
            // Passed extras take priority; otherwise the stored bundle is read off the main
            // thread.
            if (extras == null) {
                bundle = withContext(Dispatchers.IO) {
                    container?.getWidgetBundle(widgetId)
                }
            }

            // A missing or false flag selects the disabled layout.
            val cardInfo = if (ListenerRegistry.flags[widgetId] == true)
                createEnabledLayout(bundle)
            else
                createDisabledLayout(bundle)

            // The widget's count is reset to 0 on every update, whichever layout is chosen.
            ListenerRegistry.counts.put(widgetId, 0)

            cardInfo.setSimpleCard(buildAodView("com.taltato.hearthstone.authority.compass.small"))

            container?.pushAppWidgetUpdate(widgetId, cardInfo.toString())
        }
    }

    private fun createEnabledLayout(options: Bundle?): CardInfo {
        val cardInfo: CardInfo = createRemoteViews(
            R.layout.widget_item_compass_1x1,
            "com.taltato.hearthstone.authority.compass.small"
        )
        val remoteServiceView = RemoteServiceViewElement(R.id.remote_view_compass_1x1)
        remoteServiceView.setRemoteViewService(
            IntentData(
                "com.taltato.action.CONNECT_COMPASS",
                resolvePackageName()
            )
        )
        val height: Int = options?.getInt("height") ?: 207
        val width: Int = min(options?.getInt("width") ?: 207, height)
        // Padding grows with the distance from 207 in either direction: a height of 307 gives
        // abs(207 - 307) / 4 = 25 on each side.
        val offset: Int = abs(207 - height) / 4
        remoteServiceView.setWidth(width)
        remoteServiceView.setHeight(width)
        remoteServiceView.setPaddingTop(offset)
        remoteServiceView.setPaddingBottom(offset)
        remoteServiceView.setPaddingLeft(offset)
        remoteServiceView.setPaddingRight(offset)
        cardInfo.addViews(remoteServiceView)
        val pagerController = PagerController(R.id.remote_view_compass_1x1)
        val jsonResult = JsonResult()
        jsonResult.put2("compassEnabled", true)
        jsonResult.put2("compassType", 0)
        pagerController.setOnClickListener(jsonResult)
        cardInfo.addActions(pagerController)
        val pushBuilder = BroadcastConfig()
        pushBuilder.notifyViewResumed()
        pushBuilder.notifyViewStopped()
        cardInfo.setScheduleInfo(pushBuilder)
        return cardInfo
    }

    companion object
}
