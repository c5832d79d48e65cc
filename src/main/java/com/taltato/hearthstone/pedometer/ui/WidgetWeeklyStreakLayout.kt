/*
 * Shows a pedometer widget body that is either a weekly streak chart or an error message, chosen
 * by a page state read from a Bundle in onDataChanged. The init block reads the AOD style flag
 * before inflation, so onFinishInflate can pass it to the chart and pick the error text colour.
 * onSizeChanged scales both children against a 172 by 78 design size. When a layout is still
 * pending, it waits for the next layout pass.
 */
package com.taltato.hearthstone.pedometer.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import org.json.JSONObject

class WidgetWeeklyStreakLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Both child views are looked up in onFinishInflate and stay null if the inflated layout lacks
     * those ids, so every use goes through a safe call.
     */
    private var weeklyStreakView: WeeklyStreakView? = null
    private var errorTextView: TextView? = null

    /**
     * Set from the Pedometer2x1Widget_isAod attribute in init, before inflation, so
     * onFinishInflate already sees the final value.
     */
    private var isAodLayout = false
    /**
     * Prefix for the accessibility description built in onDataChanged.
     */
    private val pedometerTitle: String

    companion object {
        private const val TAG = "WidgetWeeklyStreakLayout"
        private const val DEBUG = false

        /**
         * Reference size of the widget design; the actual width and height are divided by these to
         * get the scale factors used in onSizeChanged.
         */
        private const val DESIGN_TOTAL_WIDTH = 172f
        private const val DESIGN_TOTAL_HEIGHT = 78f

        /**
         * Bundle key whose string value is the JSON parsed by convertJsonToStepsInfo.
         */
        const val KEY_WEEKLY_STEPS_LIST = "weekly_steps_list"
    }

    init {
        context.obtainStyledAttributes(
            attrs, R.styleable.Pedometer2x1Widget, defStyleAttr, defStyleRes
        ).use { ta ->
            isAodLayout = ta.getBoolean(R.styleable.Pedometer2x1Widget_isAod, false)
        }
        // Inflates with attachToRoot true, so the layout's views become children of this view,
        // using this view's own context.
        LayoutInflater.from(context).cloneInContext(this.context)
            .inflate(R.layout.pedometer_widget_weekly_streak, this, true)
        pedometerTitle = context.getString(R.string.pedometer_title)
    }

    /**
     * Expects an object with a monthStepsList array whose items carry date as a long, plus steps
     * and target. Returns null for an empty string or when the array itself cannot be read; if a
     * later item fails, the items parsed before it are returned.
     */
    private fun convertJsonToStepsInfo(weeklyStepsListJson: String): List<PedometerStepsInfo>? {
        var weeklyStepsList: MutableList<PedometerStepsInfo>? = null
        if (!TextUtils.isEmpty(weeklyStepsListJson)) {
            try {
                val jsonObject = JSONObject(weeklyStepsListJson)
                val monthStepsListArray = jsonObject.getJSONArray("monthStepsList")
                // Created only after the array is found, which is why a missing array yields null
                // rather than an empty list.
                weeklyStepsList = mutableListOf()
                for (i in 0 until monthStepsListArray.length()) {
                    val monthStepsData = monthStepsListArray.getJSONObject(i)
                    val date = monthStepsData.getLong("date")
                    val steps = monthStepsData.getInt("steps")
                    val target = monthStepsData.getInt("target")
                    weeklyStepsList.add(
                        PedometerStepsInfo(
                            date,
                            steps,
                            target,
                        )
                    )
                }
            } catch (e: Exception) {
                // Parse errors are logged and swallowed, and onDataChanged skips the chart update
                // for a null or empty result.
                CardLabLogger.errorTagged(
                    TAG,
                    "parse Json for MonthStepsData e: $e"
                )
            }
        }
        return weeklyStepsList
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        weeklyStreakView = findViewById(R.id.weekly_streak)
        weeklyStreakView?.setLoadOnAod(isAodLayout)
        errorTextView = findViewById(R.id.error_tv)

        // On AOD the error text uses the AOD background colour resource, otherwise the regular
        // pedometer text colour.
        val colorRes = if (isAodLayout) {
            R.color.pedometer_aod_bg_color
        } else {
            R.color.pedometer_text_color
        }
        errorTextView?.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    private fun resizeErrorView(heightRatio: Float) {
        // Text size is 20 design pixels scaled by height; for example a 156 px tall view gives
        // ratio 2 and a 40 px font.
        errorTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightRatio * 20)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: a 344 by 156 px view gives widthRatio 2 and heightRatio 2; the chart scales by
        // width, the error text by height.
        val widthRatio = width / DESIGN_TOTAL_WIDTH
        val heightRatio = height / DESIGN_TOTAL_HEIGHT

        // Children are resized at once only when a layout has settled; otherwise the ratios
        // computed here are applied after the next layout.
        if (isLaidOut && !isLayoutRequested) {
            weeklyStreakView?.setFixRatio(widthRatio)
            resizeErrorView(heightRatio)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removed first so the listener runs only once and does not pile up across
                    // repeated size changes.
                    view.removeOnLayoutChangeListener(this)
                    weeklyStreakView?.setFixRatio(widthRatio)
                    resizeErrorView(heightRatio)
                }
            })
        }
    }

    override fun onDataChanged(data: Bundle) {
        // States 0 and 5 show the weekly steps, 3 and 4 show an error text; other states are ignored
        when (val pageState = data.getInt("key_page_state")) {
            0,
            5 -> {
                errorTextView?.visibility = View.GONE
                weeklyStreakView?.visibility = View.VISIBLE
                // A missing key leaves the chart showing its previous data, and an empty or
                // unparsable list does the same.
                data.getString(KEY_WEEKLY_STEPS_LIST)?.let { weeklyStepsListJson ->
                    val weeklyStepsList = convertJsonToStepsInfo(weeklyStepsListJson)
                    if (weeklyStepsList?.isEmpty() == false) {
                        Log.d(TAG, "convertJsonToStepsInfo weeklyStepsList: ${weeklyStepsList.size} weeklyStreakView is null: ${weeklyStreakView == null}")
                        weeklyStreakView?.updateData(weeklyStepsList)
                    }
                }
                // Built after the update so it reflects the chart's current description.
                contentDescription = "$pedometerTitle, ${weeklyStreakView?.contentDescription}"
            }
            3,
            4 -> {
                weeklyStreakView?.visibility = View.GONE
                errorTextView?.visibility = View.VISIBLE

                // Only states 3 and 4 reach here, so state 4 maps to the no-data text.
                val stringRes = when (pageState) {
                    3 -> R.string.battery_permission_need
                    else -> R.string.pedometer_no_data
                }
                errorTextView?.text = ContextCompat.getString(context, stringRes)
                contentDescription = "$pedometerTitle, ${errorTextView?.text}"
            }
        }
    }
}
