/*
 * Supplies analog clock cards to a widget host. Size changes and update requests both load the
 * widget's stored clock style on the IO dispatcher, build a CardInfo for the current size and push
 * its JSON to the container. Deleting a widget clears its stored style. buildRemoteViews picks one
 * of four layouts from style and size, adds a sized container and a square clock view, and
 * attaches a launch action to the full card. It also nests a simple card variant with the same
 * views but no action.
 */
package com.taltato.hearthstone.clock.provider

import android.annotation.SuppressLint
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import app.card.CardInfo
import app.clock.repo.ClockSettingRepository
import app.device.ScrollStateProvider
import app.player.ConstraintLayoutView
import app.player.IntentData
import app.player.JsonResult
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.ViewGroupView
import app.widget.ClockEventTracker
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

class AnalogWidgetProvider : ScrollStateProvider() {
    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        // The work runs off the calling thread; if context is null by then, nothing is pushed.
        AppDispatchers.io().launch {
            val packageName = context?.packageName ?: return@launch
            // Takes the first style value emitted for this widget, suspending until the repository
            // emits one.
            val style = ClockSettingRepository.observeStyle(context!!, widgetId).first()
            val view = buildRemoteViews(packageName, style, widgetId, options)
            container?.pushAppWidgetUpdate(widgetId, view.json)
        }
    }

    override fun onWidgetRequestUpdate(widgetId: Int, data: Bundle?, hostApiLevel: Int) {
        AppDispatchers.io().launch {
            val packageName = context?.packageName ?: return@launch
            val style = ClockSettingRepository.observeStyle(context!!, widgetId).first()
            // Request data wins; without it, the bundle the container holds for this widget is
            // used, and a null result leads buildRemoteViews to the 2x2 layout.
            val options = data ?: container?.getWidgetBundle(widgetId)
            val view = buildRemoteViews(packageName, style, widgetId, options)
            container?.pushAppWidgetUpdate(widgetId, view.json)
        }
    }

    override fun onWidgetDelete(widgetId: Int) {
        AppDispatchers.io().launch {
            // Removes the style stored for this widget id.
            context?.let { ClockSettingRepository.clearStyle(it, widgetId) }
        }
    }


    override fun onViewClick(widgetId: Int, viewId: Int, resultInfo: JsonResult?, hostApiLevel: Int) {
        super.onViewClick(widgetId, viewId, resultInfo, hostApiLevel)
        AppDispatchers.io().launch {
            // Records the click with both extra arguments fixed at 0.
            ClockEventTracker.trackClick(widgetId, 0, 0)
        }
    }

    companion object {

        private fun addClockContainer(height: Int, width: Int, responseView: CardInfo) {
            val clockView =
                ConstraintLayoutView(R.id.analog_clock).apply {
                    setTopToTop(ConstraintLayout.LayoutParams.PARENT_ID)
                    setBottomToBottom(ConstraintLayout.LayoutParams.PARENT_ID)
                    setStartToStart(ConstraintLayout.LayoutParams.PARENT_ID)
                    setEndToEnd(ConstraintLayout.LayoutParams.PARENT_ID)
                    setDimensionRatio("1:1")

                }
            val containerView =
                ViewGroupView(R.id.container).apply {
                    // An explicit size is set only when both dimensions are known; otherwise no
                    // size is set on the container.
                    if (height != 0 && width != 0) {
                        setHeight(height)
                        setWidth(width)
                    }
                }
            responseView.addViews(containerView, clockView)
        }

        @SuppressLint("WrongConstant")
        private fun addClockLaunchAction(
            widgetId: Int,
            responseView: CardInfo
        ) {
            // The click target is the clock view id, so taps on the clock fire the activity intent
            // built below.
            val container = PagerController(R.id.analog_clock)
            val intent =
                IntentData(Intent.ACTION_MAIN, "com.google.android.deskclock").apply {
                    setFlag(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            // The pending intent is built from the widget id, the main intent and the immutable
            // flag.
            val activityIntent = PendingIntentInfo.createActivityInfo(
                widgetId, intent,
                FLAG_IMMUTABLE
            )
            activityIntent.setClickCallback(true)
            container.setOnClickIntent(activityIntent)
            responseView.addActions(container)
        }

        fun buildRemoteViews(
            pkgName: String,
            style: Int,
            widgetId: Int,
            widgetSizeInfo: Bundle?
        ): CardInfo {
            // Bundle.getInt gives 0 for a missing key, and a null bundle gives 0 through the
            // elvis, so absent info reads as zero.
            val height = widgetSizeInfo?.getInt("height") ?: 0
            val width = widgetSizeInfo?.getInt("width") ?: 0
            val spanX = widgetSizeInfo?.getInt("span_x") ?: 0
            val spanY = widgetSizeInfo?.getInt("span_y") ?: 0
            // Example: spans 2 and 2 sum to 4 and pick the 2x2 layout, while spans 2 and 1 sum to
            // 3 and, with nonzero height and width, pick 1x1. A zero height or width also picks
            // 2x2.
            val shouldShow2x2LayoutBySpan = spanX + spanY >= 4
            val shouldShow2x2LayoutBySize = height == 0 || width == 0
            val shouldShow2x2Layout =
                shouldShow2x2LayoutBySpan || shouldShow2x2LayoutBySize
            // Style 1 selects the scale layouts; every other value selects bold.
            val layoutId = if (style == 1) {
                if (shouldShow2x2Layout) {
                    R.layout.card_analog_clock_scale_2x2
                } else {
                    R.layout.card_analog_clock_scale_1x1
                }
            } else {
                if (shouldShow2x2Layout) {
                    R.layout.card_analog_clock_bold_2x2
                } else {
                    R.layout.card_analog_clock_bold_1x1
                }
            }
            // The simple layout repeats the same style and size choice, so both variants match.
            val simpleCardLayout = if (style == 1) {
                if (shouldShow2x2Layout) {
                    R.layout.card_analog_clock_scale_2x2_simple
                } else {
                    R.layout.card_analog_clock_scale_1x1_simple
                }
            } else {
                if (shouldShow2x2Layout) {
                    R.layout.card_analog_clock_bold_2x2_simple
                } else {
                    R.layout.card_analog_clock_bold_1x1_simple
                }
            }
            CardLabLogger.infoTagged(
                "AnalogWidgetProvider",
                "Widget Id = $widgetId , height = $height, width = $width, spanX = $spanX, " + "spanY = $spanY"
            )
            val responseView = CardInfo(layoutId, pkgName, "com.taltato.hearthstone.authority.APP_CARD.analog_clock")
            addClockContainer(height, width, responseView)
            addClockLaunchAction(widgetId, responseView)
            // The simple card gets the same container and clock views but no launch action, and it
            // is attached to the full card, which is returned.
            val simpleCard = CardInfo(simpleCardLayout, pkgName, "com.taltato.hearthstone.authority.APP_CARD.analog_clock")
            addClockContainer(height, width, simpleCard)
            responseView.setSimpleCard(simpleCard)
            return responseView
        }
    }
}
