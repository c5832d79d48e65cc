/*
 * Shows the step goal as a preference row with minus and plus buttons created in code inside the
 * layout's grid_column_container. A click sends adjustStepGoal to PedometerCenter and changes
 * nothing locally. The view changes when PedometerCenter calls back through the observer
 * registered between onAttached and onDetached. That callback writes the goal into the title,
 * disables the buttons at 3000 and 30000, and reports the goal when the host activity was started
 * with a widget id.
 */
package com.taltato.hearthstone.pedometer.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.hearthstone.R
import app.pedometer2.PedometerCenter
import app.steps.PedometerTargetListener
import app.pedometer.tracking.PedometerEvents

class PlusMinusPreference: Preference {

    companion object {
        /**
         * These flags are stored as the button tags, and the shared click listener reads them back
         * to choose the direction. The minus button is added first.
         */
        const val FLAG_PLUS = "plus"
        const val FLAG_MINUS = "minus"

        // data source
        val TARGET_MODIFY_OPTIONS = listOf(FLAG_MINUS, FLAG_PLUS)
    }

    private var titleTextView: TextView? = null
    private var gridConfigContainer: View? = null
    private var minusButton: TextView? = null
    private var plusButton: TextView? = null

    /**
     * Kept in a field so that onDetached removes the same instance that onAttached added.
     */
    private val pedometerListener = object : PedometerTargetListener {
        override fun onTargetChanged(target: Int) {
            updateTarget(target)
        }
    }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * Left empty so that tapping the row does nothing; only the two buttons change the goal.
     */
    @SuppressLint("RestrictedApi")
    override fun performClick() {

    }

    /**
     * Runs on every bind and first removes any old children, so rebinding never duplicates the
     * buttons and always refreshes the minusButton and plusButton references. Any other container
     * type throws.
     */
    private fun bindColumnIndicator(container: View) {
        if (container !is LinearLayout) throw IllegalArgumentException("Container should be a LinearLayout")
        if (container.childCount > 0) {
            container.removeAllViews()
        }
        TARGET_MODIFY_OPTIONS.forEach { flag ->
            val child = createConfigView(flag)
            container.addView(child)
            child.setOnClickListener(createOnClickListener())
            if (flag == FLAG_PLUS) {
                plusButton = child
            } else {
                minusButton = child
            }
        }
        PedometerCenter.reportCurrentStepCount()
    }

    private fun createConfigView(operation: String): TextView {
        return TextView(context).also {
            it.tag = operation
            it.setBackgroundResource(
                if (operation == FLAG_PLUS) {
                    R.drawable.bg_target_plus
                } else {
                    R.drawable.bg_target_minus
                }
            )
            it.gravity = Gravity.CENTER
            it.textAlignment = View.TEXT_ALIGNMENT_CENTER
            it.layoutParams = LinearLayout.LayoutParams(
                it.resources.getDimensionPixelSize(R.dimen.pedometer_target_button_width),
                it.resources.getDimensionPixelSize(R.dimen.pedometer_target_button_height)
            )
        }
    }

    /**
     * Any tag other than FLAG_PLUS counts as minus.
     */
    private fun createOnClickListener(): View.OnClickListener = View.OnClickListener { it ->
        if (it.tag == FLAG_PLUS) {
            PedometerCenter.adjustStepGoal(true)
        } else {
            PedometerCenter.adjustStepGoal(false)
        }
    }

    /**
     * Posts the view update to the title view; if the row is not bound yet, the view update is
     * skipped but the event is still reported. A missing widget_id extra reads as -1, so no event
     * is sent.
     */
    private fun updateTarget(target: Int) {
        titleTextView?.post {
            titleTextView?.text = target.toString()
            minusButton?.isEnabled = target != 3000
            plusButton?.isEnabled = target != 30000
        }
        (context as? Activity)?.intent?.getIntExtra("widget_id", -1)
            ?.takeIf { it != -1 }
            ?.let {
                PedometerEvents.reportGoalSetting(it, target)
            }
    }

    override fun onAttached() {
        super.onAttached()
        PedometerCenter.addObserver(pedometerListener)
    }

    /**
     * Clearing the accessibility delegate leaves the item view with its default accessibility
     * behaviour.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        titleTextView = holder.itemView.findViewById(android.R.id.title)
        gridConfigContainer = holder.itemView.findViewById(R.id.grid_column_container)
        gridConfigContainer?.let { bindColumnIndicator(it) }
        ViewCompat.setAccessibilityDelegate(holder.itemView, null)
    }

    override fun onDetached() {
        super.onDetached()
        PedometerCenter.removeObserver(pedometerListener)
    }
}
