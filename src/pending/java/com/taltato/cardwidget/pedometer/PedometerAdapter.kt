/*
 * Feeds pedometer rows into a RecyclerView, choosing the row kind by position alone. Position 0 is
 * a today row, position 1 a daily-steps row and every later position a summary row. Colors,
 * description strings, shapes, bgHuman and the width and height ratios are read when holders are
 * created, so they must be set before the list first lays out rows. Data arrives either as a whole
 * new list through setPedometerDataList or as in-place overwrites of the leading entries through
 * updateDataExcludeMonthStepsList. todayHolder keeps the holder last bound at position 0.
 */
package com.taltato.cardwidget.pedometer

import pedometerdata.DailyStepsData
import pedometerdata.MonthStepsData
import pedometerdata.PedometerData
import pedometerdata.TodayData
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltato.cardwidget.LayoutIds
import com.taltato.cardwidget.ViewIds
import java.text.DecimalFormat

class PedometerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
    }

    var goalReachedColor = Color.WHITE
    var goalNotReachedColor = Color.WHITE
    var currentDayColor = Color.WHITE
    var commonTextColor = Color.WHITE
    var weeklyDesColor = Color.WHITE
    var leftCircleColor = Color.WHITE
    var rightDotColor = Color.WHITE
    var totalTodayDesStr:String? = null
    var sevenDayAverageDesStr:String? = null
    var containerType = 0
    var goalNotReachedShape: Int? = null
    var goalReachedShape: Int? = null
    var currentDayShape: Int? = null
    var bgHuman: AnimationDrawable? = null
    /**
     * Multipliers for the item's design sizes; at their default of 0, every scaled size and margin
     * computes to 0 px.
     */
    private var widthRatio = 0F
    private var heightRatio = 0F
    private var pedometerDataList: List<PedometerData> = mutableListOf()
    /**
     * Groups thousands with the default locale's separator, for example 12345 becomes "12,345".
     */
    private val numberFormat = DecimalFormat()
            .apply { applyPattern("#,###") }
    private var todayHolder: TodayViewHolder? = null

    fun setWidthRatio(ratio: Float) {
        widthRatio = ratio
    }

    fun setHeightRatio(ratio: Float) {
        heightRatio = ratio
    }

    fun getPedometerDataList(): List<PedometerData> {
        return pedometerDataList
    }

    /**
     * Returns null for an empty list or when the first entry is another type; later entries are
     * never searched.
     */
    fun getTodayData(): TodayData? {
        return if (pedometerDataList.size > 0 && pedometerDataList[0] is TodayData) {
            pedometerDataList[0] as TodayData
        } else {
            null
        }
    }

    fun getTodayHolder(): TodayViewHolder? {
        return todayHolder
    }

    override fun getItemCount(): Int {
        return pedometerDataList.size
    }

    /**
     * The type follows position, not the data's class, so callers must order the list to match:
     * today data first, daily steps second.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            1 -> 1
            else -> 2
        }
    }

    /**
     * Keeps the caller's list itself and redraws every row.
     */
    fun setPedometerDataList(pedometerDatas: List<PedometerData>) {
        pedometerDataList = pedometerDatas
        this@PedometerAdapter.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                (holder as TodayViewHolder).apply {
                    // Updated on every bind of position 0, so getTodayHolder returns the holder
                    // most recently bound there, or null before the first bind.
                    todayHolder = this
                    this.bindData()
                }
            }

            1 -> {
                (holder as DailyStepsViewHolder).bind(pedometerDataList[position])
            }

            2 -> {
                (holder as SummaryViewHolder).bind(pedometerDataList[position])
            }
        }
    }

    /**
     * Only types 0 to 2 come from getItemViewType, so the else branch is reached only by a type
     * this adapter never reports.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.todayItem, parent, false)
                TodayViewHolder(view)
            }

            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.dailyStepsItem, parent, false)
                DailyStepsViewHolder(view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.summaryItem, parent, false)
                SummaryViewHolder(view)
            }

            else -> {
                throw Exception("PedometerViewPagerAdapter no such viewType!!!")
            }
        }
    }

    inner class TodayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val humanImage: ImageView = itemView.findViewById(ViewIds.humanImage)
        private val countText: TextView = itemView.findViewById(ViewIds.countText)
        private val handler = Handler(Looper.getMainLooper())

        init {
            android.support.v4.media.a_2.a(itemView.findViewById<View>(ViewIds.todayProgressView))
            // With widthRatio 1.5 and heightRatio 1.5 the image becomes 36 × 51 px.
            val humanWidth = (24 * widthRatio).toInt()
            val humanHeight = (34 * heightRatio).toInt()
            (humanImage.layoutParams as RelativeLayout.LayoutParams).let {
                it.width = humanWidth
                it.height = humanHeight
                humanImage.layoutParams = it
            }

            // bgHuman is one drawable object, and every today holder created is given that same
            // object.
            if (bgHuman!=null) {
                humanImage.background = bgHuman
            }

            countText.setTextColor(leftCircleColor)

            // Assigning the layout params again makes the view request a new layout with the
            // changed values.
            val countTextTopMargin = (16 * heightRatio).toInt()
            (countText.layoutParams as RelativeLayout.LayoutParams).let {
                it.topMargin = countTextTopMargin
                countText.layoutParams = it
            }

            throw NullPointerException()
        }

        fun bindData() {
            // Nothing is bound when the list does not begin with today data.
            val todayData = getTodayData() ?: return

            todayData.stepCount()
            throw NullPointerException()
        }
    }

    inner class DailyStepsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val primaryCountText: TextView = itemView.findViewById(ViewIds.primaryCountText)
        private val totalTodayText: TextView = itemView.findViewById(ViewIds.totalTodayText)
        private val primaryPercentText: TextView = itemView.findViewById(ViewIds.primaryPercentText)
        private val secondaryCountText: TextView = itemView.findViewById(ViewIds.secondaryCountText)
        private val secondaryPercentText: TextView = itemView.findViewById(ViewIds.secondaryPercentText)
        private val sevenDayAverageText: TextView = itemView.findViewById(ViewIds.sevenDayAverageText)
        private val primaryLayout: LinearLayout = itemView.findViewById(ViewIds.primaryLayout)
        private val secondaryLayout: LinearLayout = itemView.findViewById(ViewIds.secondaryLayout)

        init {
            // Texts, colors and sizes are fixed here per holder, so changing the adapter's fields
            // later affects only holders created afterwards.
            totalTodayText.text = totalTodayDesStr
            sevenDayAverageText.text = sevenDayAverageDesStr

            primaryCountText.setTextColor(commonTextColor)
            totalTodayText.setTextColor(commonTextColor)
            primaryPercentText.setTextColor(commonTextColor)
            secondaryCountText.setTextColor(commonTextColor)
            secondaryPercentText.setTextColor(commonTextColor)
            sevenDayAverageText.setTextColor(commonTextColor)

            // Sizes are in raw pixels scaled by widthRatio: 30 × 1.5 = 45 px for counts, 11 × 1.5
            // = 16.5 px for the smaller labels.
            primaryCountText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 30F * widthRatio)
            secondaryCountText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 30F * widthRatio)
            primaryPercentText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 11F * widthRatio)
            secondaryPercentText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 11F * widthRatio)
            sevenDayAverageText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 11F * widthRatio)
            totalTodayText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 11F * widthRatio)

            setViewMargin()
        }

        private fun setViewMargin() {
            // Both margins scale with heightRatio, even the horizontal ones; with ratio 1.5 they
            // are 24 px and 6 px.
            val marginStart = (16 * heightRatio).toInt()
            val marginTop = (4 * heightRatio).toInt()
            (primaryLayout.layoutParams as RelativeLayout.LayoutParams).let {
                it.setMargins(marginStart, marginTop, marginStart, 0)
                primaryLayout.layoutParams = it
            }
            (secondaryLayout.layoutParams as RelativeLayout.LayoutParams).let {
                it.setMargins(marginStart, 0, marginStart, marginStart)
                secondaryLayout.layoutParams = it
            }
            (primaryCountText.layoutParams as RelativeLayout.LayoutParams).let {
                it.setMargins(marginStart, marginStart, marginStart, 0)
                primaryCountText.layoutParams = it
            }
            (secondaryCountText.layoutParams as RelativeLayout.LayoutParams).let {
                it.setMargins(marginStart, 0, marginStart, marginTop)
                secondaryCountText.layoutParams = it
            }
        }

        fun bind(data: PedometerData) {
            // Data of any other type leaves the row showing its previous values.
            if (data !is DailyStepsData) return
            data.apply {
                primaryCountText.text = numberFormat.format(this.todaySteps()).toString()
                secondaryCountText.text = numberFormat.format(this.averageSteps()).toString()
                // A zero or negative count shows no percentage instead of a misleading figure.
                primaryPercentText.text = if (this.todaySteps() > 0) "${this.todayPercent()}%" else ""
                secondaryPercentText.text = if (this.averageSteps() > 0) "${this.averagePercent()}%" else ""
            }
        }
    }
    inner class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            android.support.v4.media.a_2.a(itemView.findViewById<View>(ViewIds.monthStepsView))
        }

        fun bind(data: PedometerData) {
            if (data is MonthStepsData) {
                throw NullPointerException()
            }
        }
    }

    /**
     * Overwrites indices 0 to n−1 with the n given entries, and redraws only those rows. Entries
     * beyond n keep their values. The stored list must hold at least n entries and allow writes,
     * as the default mutableListOf does, and the given entries must follow the same position order
     * that getItemViewType assumes.
     */
    fun updateDataExcludeMonthStepsList(pedometerDatas: List<PedometerData>) {
        pedometerDataList.let {
            (it as MutableList<PedometerData>).apply {
                for (i in pedometerDatas.indices) {
                    set(i, pedometerDatas[i])
                }
            }
        }
        notifyItemRangeChanged(0, pedometerDatas.size)
    }
}
