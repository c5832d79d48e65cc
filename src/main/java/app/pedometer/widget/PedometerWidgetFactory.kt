/*
 * Inflates one page of the shared pedometer card at a given pixel width, scaling text and the
 * calendar from a 172-wide design. Permission is checked before the page index, so a card without
 * step permission gets the no-permission layout on every page. Step values are formatted with the
 * share card's step format, and the view is returned with square layout params.
 */
package app.pedometer.widget

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.pedometer.share.ShareCardInfoFactory
import app.share.binding.SharePedometerPage1Binding
import app.share.binding.SharePedometerPage2Binding
import app.share.binding.SharePedometerPage3Binding
import com.taltato.hearthstone.R
import com.taltato.hearthstone.pedometer.bean.WalkingData
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo

/**
 * Builds one page of the shared pedometer card as a view (share history previews and the react
 * sheet), from the same page layouts and values as the shared card: 0 walking, 1 steps, 2 month.
 */
object PedometerWidgetFactory {
    /**
     * The width the page layouts are drawn for; sizes scale by width / DESIGN_WIDTH, e.g. width
     * 344 gives ratio 2 and 40 px no-permission text.
     */
    private const val DESIGN_WIDTH = 172F

    fun createView(context: Context, pageIndex: Int, width: Int, widgetInfo: PedometerWidgetInfo): View {
        val inflater = LayoutInflater.from(context)
        val ratio = width / DESIGN_WIDTH
        val stepsInfo = widgetInfo.stepsInfo
        val view = if (!widgetInfo.hasPermission()) {
            inflater.inflate(R.layout.share_pedometer_no_permission, null).apply {
                findViewById<TextView>(R.id.no_permission_txt).setTextSize(TypedValue.COMPLEX_UNIT_PX, 20F * ratio)
            }
        } else when (pageIndex) {
            1 -> SharePedometerPage2Binding.inflate(inflater).apply {
                val todaySteps = stepsInfo?.todaySteps ?: 0
                val averageSteps = stepsInfo?.sevenDayAverageSteps ?: 0
                todayStepsValueText.text = ShareCardInfoFactory.stepFormat.format(todaySteps)
                // Missing steps info counts as 0, so the percent is left blank rather than showing
                // "null%" or "0%".
                todayStepsReachPercentText.text = if (todaySteps > 0) "${stepsInfo?.todayPercent}%" else ""
                sevenDayAverageValueText.text = ShareCardInfoFactory.stepFormat.format(averageSteps)
                sevenDayAverageReachPercentText.text = if (averageSteps > 0) "${stepsInfo?.sevenDayAveragePercent}%" else ""
            }.root
            2 -> SharePedometerPage3Binding.inflate(inflater).apply {
                calendar.setShareMode(true)
                calendar.setFixRatio(ratio)
                calendar.updateShapes(widgetInfo.transformToMonthStepsInfoList() ?: emptyList())
            }.root
            else -> SharePedometerPage1Binding.inflate(inflater).apply {
                // Missing steps info gives 0 percent.
                val percent = stepsInfo?.todayPercent ?: 0
                shareWalkingView.bindData(WalkingData(percent, percent, isJustWalking = false, isAnimateValid = false, refreshProgress = true))
            }.root
        }
        // Both sides take the width, so every page is square, which the ratio scaling assumes.
        view.layoutParams = ViewGroup.LayoutParams(width, width)
        return view
    }
}
