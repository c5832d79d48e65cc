/*
 * Widget body that shows today's step count and goal percentage, or an error message, from Bundles
 * passed to onDataChanged. The constructor reads the isAod attribute and inflates the content into
 * this view. onFinishInflate then looks up the child views and colors their text, which relies on
 * the AOD flag already being set. onSizeChanged scales margins and text sizes by the ratio of the
 * real size to a 172 by 78 design size, and each data update also rewrites contentDescription from
 * the shown text.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.hearthstone.R
import java.text.DecimalFormat

class WidgetDailyCountLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Null until onFinishInflate finds them, which is why every use is guarded with ?.
     */
    private var countContentLayout: LinearLayout? = null
    private var stepsTextView: TextView? = null
    private var progressLinearLayout: LinearLayout? = null
    private var progressTextView: TextView? = null
    private var stepsDesTextView: TextView? = null
    private var errorTextView: TextView? = null

    /**
     * Groups thousands, so 12345 becomes 12,345 under a locale whose grouping separator is a
     * comma.
     */
    private val digitalFormat = DecimalFormat().apply { applyPattern("#,###") }
    private var isAodLayout = false
    private var isRtl = false
    private val pedometerTitle: String

    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.Pedometer2x1Widget,
            defStyleAttr,
            defStyleRes
        ).use { typedArray ->
            isAodLayout = typedArray.getBoolean(
                R.styleable.Pedometer2x1Widget_isAod, false
            )
        }
        LayoutInflater.from(context)
            .cloneInContext(this.context)
            .inflate(R.layout.pedometer_widget_daily_count, this, true)
        isRtl = resources.configuration.layoutDirection == LAYOUT_DIRECTION_RTL
        pedometerTitle = context.getString(R.string.pedometer_title)
    }

    private fun resizeCountContentLayout(widthRatio: Float, heightRatio: Float) {
        countContentLayout?.let {
            // The cast assumes the parent is a RelativeLayout; another parent type would throw
            // here. A width of 344 gives widthRatio 2 and 48px margins on both sides.
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
            val horizontalMargin =
                (widthRatio * DESIGN_MARGIN_HORIZONTAL).toInt()
            layoutParams.marginStart = horizontalMargin
            layoutParams.marginEnd = horizontalMargin
            it.layoutParams = layoutParams
        }
    }

    private fun resizeStepsTextView(
        widthRatio: Float,
        heightRatio: Float
    ) {
        // The design size is 30px, or 25px in RTL, times widthRatio; a width of 344 gives 60px, or
        // 50px in RTL.
        stepsTextView?.let { textView ->
            textView.setTextSize(
                COMPLEX_UNIT_PX,
                (if (isRtl) STEPS_RTL_TEXT_SIZE else 30f) * widthRatio
            )
        }
    }

    private fun resizeProgressLinearLayout(widthRatio: Float, heightRatio: Float) {
        // Description and percentage share one size, 10px per design unit of width.
        stepsDesTextView?.setTextSize(COMPLEX_UNIT_PX, widthRatio * DESIGN_DESCRIPTION_SIZE)
        progressTextView?.setTextSize(COMPLEX_UNIT_PX, widthRatio * DESIGN_DESCRIPTION_SIZE)
    }

    private fun resizeErrorView(heightRatio: Float) {
        // Scaled by height, not width: 20px times heightRatio, so a 156px-tall view gets 40px.
        errorTextView?.setTextSize(
            COMPLEX_UNIT_PX, DESIGN_DESCRIPTION_SIZE * 2 * heightRatio
        )
    }

    override fun onDataChanged(data: Bundle) {
        // Bundle.getInt yields 0 for a missing key, so an empty Bundle takes the count path with 0
        // steps; states other than 0, 3, 4 and 5 leave the view as it was.
        when (val state = data.getInt("key_page_state")) {

            3,
            4 -> {
                // Hides the counts and shows one message: state 3 uses battery_permission_need,
                // state 4 uses pedometer_no_data.
                countContentLayout?.isVisible = false
                errorTextView?.run {
                    text = ContextCompat.getString(
                        this@WidgetDailyCountLayout.context,
                        if (state == 3) {
                            R.string.battery_permission_need
                        } else {
                            R.string.pedometer_no_data
                        }
                    )
                    isVisible = true
                }
                // Read after the text is set, so the description carries the new message.
                contentDescription =
                    "$pedometerTitle,  ${errorTextView?.text}"
            }

            0,
            5 -> {
                errorTextView?.isVisible = false
                val steps = data.getInt("steps")
                val todayPercent = data.getInt("today_percent")
                stepsTextView?.run {
                    text = digitalFormat.format(steps)
                }
                progressTextView?.run {
                    // With 0 steps the percentage is blank even if today_percent is nonzero.
                    text = if (steps > 0) {
                        "${todayPercent}%"
                    } else ""
                }

                countContentLayout?.isVisible = true
                // Built from the freshly set views, so it matches the formatted count and percent
                // on screen.
                contentDescription =
                    "$pedometerTitle,  ${stepsTextView?.text},  ${progressTextView?.text}"
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        countContentLayout = findViewById(R.id.count_content_layout)
        stepsTextView = findViewById(R.id.today_steps_value_txt)
        progressLinearLayout = findViewById(R.id.ll_today_steps)
        progressTextView = findViewById(R.id.today_steps_reach_percent_txt)
        stepsDesTextView = findViewById(R.id.today_steps_des_txt)
        errorTextView = findViewById(R.id.error_tv)

        // isAodLayout was set in the constructor before this runs; all four text views share one
        // color.
        val defaultColor = ContextCompat.getColor(
            context, if (isAodLayout) R.color.pedometer_aod_bg_color else R.color.pedometer_text_color
        )
        stepsTextView?.setTextColor(defaultColor)
        progressTextView?.setTextColor(defaultColor)
        stepsDesTextView?.setTextColor(defaultColor)
        errorTextView?.setTextColor(defaultColor)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Ratios against the 172 by 78 design size; width and height already hold w and h after
        // super.
        val heightRatio = height.toFloat() / DESIGN_TOTAL_HEIGHT
        val widthRatio = width.toFloat() / DESIGN_TOTAL_WIDTH
        // Applies now when the view is laid out with no layout pending; otherwise it waits for the
        // next completed layout.
        if (isLaidOut && !isLayoutRequested) {
            resizeCountContentLayout(widthRatio, heightRatio)
            resizeStepsTextView(widthRatio, heightRatio)
            resizeProgressLinearLayout(widthRatio, heightRatio)
            resizeErrorView(heightRatio)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int,
                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removed before resizing, so the layout pass triggered by the new margins and
                    // text sizes does not run it again; the ratios used are those captured when
                    // the size changed.
                    v.removeOnLayoutChangeListener(this)
                    resizeCountContentLayout(widthRatio, heightRatio)
                    resizeStepsTextView(widthRatio, heightRatio)
                    resizeProgressLinearLayout(widthRatio, heightRatio)
                    resizeErrorView(heightRatio)
                }
            })
        }
    }

    companion object {
        private const val DEBUG = false
        private const val TAG = "WidgetDailyCountLayout"
        /**
         * Design reference size in pixels; every scaled size is its design value times the actual
         * size over these.
         */
        private const val DESIGN_TOTAL_HEIGHT = 78f
        private const val DESIGN_TOTAL_WIDTH = 172f
        private const val DESIGN_MARGIN_HORIZONTAL = 24f
        private const val DESIGN_MARGIN_VERTICAL = 16f
        private const val DESIGN_MARGIN_TOP = 8f
        private const val DESIGN_DESCRIPTION_SIZE = 10f
        private const val STEPS_RTL_TEXT_SIZE = 25f
    }
}
