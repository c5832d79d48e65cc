/*
 * Shows one battery entry, or a permission prompt in its place, inside a small card. The
 * constructor loads styling into AttributeHelper, then inflates and binds the child views, and
 * every setter relies on that having happened. setBatteryInfo picks one entry from the list with
 * the three chained comparators and passes it to the cell through updateBatteryCell. It also
 * rebinds the container click so that the click reports that entry's address. setPermission
 * switches between the cell and one of two permission layouts, and clicks leave through the
 * listener and consumer supplied from outside.
 */
package com.taltato.cardwidget.battery.view

import batteryinfo.BatteryInfo
import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.toast.DimenUtils
import batterywidget.AttributeHelper
import card.display.BatteryInfoHelper
import com.taltato.cardwidget.R
import com.taltato.cardwidget.RemoteServiceView
import java.util.function.Consumer
import kotlin.math.roundToInt
import ui.util.ViewUtils

class BatterySmallContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Holds the inner battery_container from the inflated layout, not this view itself; battery
     * clicks are attached to it.
     */
    private var rootView: RelativeLayout? = null
    private var batteryItemView: BatteryCellView? = null
    private var permissionLayout: RelativeLayout? = null
    private var aodPermissionLayout: RelativeLayout? = null
    private var permissionIv: ImageView? = null
    private var permissionBgIv: ImageView? = null
    private var permissionTv: TextView? = null
    private var permissionBgClickListener: OnClickListener? = null
    private var batteryInfoConsumer: Consumer<Pair<View, String>>? = null

    /**
     * Last entry shown outside AOD, compared by address in updateBatteryCell; it keeps its old
     * value while AOD mode is on.
     */
    private var prevInfo: BatteryInfo? = null
    private var batteryWidgetId: Int? = null

    /**
     * Built on first start, after bindViews has set batteryItemView, from a clone of the styled
     * animator so retargeting leaves the shared one alone; null when no enter animator is styled.
     */
    private val animEnter: Animator? by lazy {
        attributeHelper.batteryEnterAnimator?.clone()?.apply {
            setTarget(batteryItemView)
        }
    }

    private val attributeHelper: AttributeHelper by lazy {
        AttributeHelper()
    }

    init {
        // Loaded before inflation because bindViews reads the drawables, text and color from
        // attributeHelper.
        attributeHelper.load(attrs, context)
        val rootView = LayoutInflater.from(context).inflate(R.layout.battery_small_container, this, false)
        addView(rootView)
        bindViews(rootView)
    }

    private fun bindViews(rootView: View) {
        this.rootView = rootView.findViewById(R.id.battery_container)
        permissionLayout = rootView.findViewById<RelativeLayout>(R.id.permission_layout).apply {
            setOnClickListener {
                onPermissionBgClick(it)
            }
        }
        aodPermissionLayout = rootView.findViewById(R.id.aod_permission_layout)
        permissionBgIv = rootView.findViewById<ImageView>(R.id.permission_bg_iv)?.apply {
            background = attributeHelper.permissionBgDrawable
        }
        permissionIv = rootView.findViewById<ImageView>(R.id.permission_iv)?.apply {
            setImageDrawable(attributeHelper.aodPermissionDrawable)
        }
        batteryItemView = rootView.findViewById<BatteryCellView>(R.id.battery_cell_view).apply {
            setAttributeHelper(attributeHelper)
        }
        permissionTv = rootView.findViewById<TextView>(R.id.permission_tv).apply {
            attributeHelper.permissionText?.let {
                setText(it)
            }
            attributeHelper.permissionTvColor?.let {
                setTextColor(it.toInt())
            }
        }
    }

    private fun showBatteryView() {
        // INVISIBLE keeps the hidden views' space, so switching between battery and permission
        // does not shift the layout.
        permissionLayout?.visibility = INVISIBLE
        aodPermissionLayout?.visibility = INVISIBLE
        batteryItemView?.visibility = VISIBLE
    }

    private fun showPermissionView() {
        batteryItemView?.visibility = INVISIBLE
        // Exactly one of the two permission layouts ends up visible, chosen by the AOD flag.
        if (attributeHelper.isAod == true) {
            permissionLayout?.visibility = INVISIBLE
            aodPermissionLayout?.visibility = VISIBLE
        } else {
            aodPermissionLayout?.visibility = INVISIBLE
            permissionLayout?.visibility = VISIBLE
        }
    }

    private fun onPermissionBgClick(view: View) {
        permissionBgClickListener?.onClick(view)
    }

    private fun onBatteryInfoClick(address: String, view: View) {
        // The widget id travels on the view tag so the consumer can read it from the clicked view;
        // it is null if setBatteryWidgetId was never called.
        view.tag = batteryWidgetId
        batteryInfoConsumer?.accept(Pair(view, address))
    }

    private fun setBatteryClickListener(address: String) {
        // Rebound on every setBatteryInfo so the listener captures the address of the entry now
        // shown.
        rootView?.apply {
            setOnClickListener {
                onBatteryInfoClick(address, it)
            }
        }
    }

    override fun onDataChanged(data: Bundle) {
    }

    fun setBatteryInfo(batteryInfoList: ArrayList<BatteryInfo>) {
        // An empty list throws NoSuchElementException from first(). A single entry is used as
        // given, without BatteryInfoHelper.convert or the percent filter.
        val info = if (batteryInfoList.size > 1) {
            // Sort the batteryInfo: non-PHONE devices first,
            // then by level and then by order, both in descending order
            val byPhoneFirstComparator = PhoneFirstComparator()
            val byChargingStatusThenLevelComparator =
                SecondaryOrderComparator(byPhoneFirstComparator)

            val byOrderValueThenChargingStatusThenLevelComparator =
                TertiaryOrderComparator(byChargingStatusThenLevelComparator)

            // Example: A (non-PHONE, level 50, order 1), B (PHONE, level 90) and C (non-PHONE,
            // level 80) sort as C, A, B; if C's converted percent is -1 it is dropped and A is
            // shown.
            val tempInfoList = ArrayList(
                batteryInfoList.sortedWith(byOrderValueThenChargingStatusThenLevelComparator)
                    .map { BatteryInfoHelper.convert(it) }
            )
            // Remove the items with percent of -1, unless every item has it
            if (tempInfoList.any { it.percent() != -1 }) tempInfoList.removeIf {
                it.percent() == -1
            }
            // If every entry had percent -1, none were removed and the top sorted entry is used.
            tempInfoList.first()
        } else {
            batteryInfoList.first()
        }

        batteryItemView?.apply { updateBatteryCell(this, current = prevInfo, new = info) }
        setBatteryClickListener(info.address())
    }

    fun setBatteryWidgetId(widgetId: Int) {
        this.batteryWidgetId = widgetId
    }


    fun setClickEventConsumer(c: Consumer<Pair<View, String>>) {
        batteryInfoConsumer = c
    }

    /**
     * Overridden so an outside listener handles only taps on the permission layout; battery taps
     * go to the consumer from setClickEventConsumer.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        permissionBgClickListener = l
    }

    fun setPermission(isPermissionGranted: Boolean) {
        if (isPermissionGranted) {
            showBatteryView()
        } else {
            showPermissionView()
        }
    }

    fun setSmallBatteryDisplayRatio(ratio: Float) {
        // Throws if permission_bg_iv is missing. Example: if dpToPx gives 54 for 18 and 96 for 32,
        // ratio 0.5 sizes the background 27 by 48.
        val context = permissionBgIv!!.context
        val newWidth = (DimenUtils.dpToPx(context, 18) * ratio).roundToInt()
        val newHeight = (DimenUtils.dpToPx(context, 32) * ratio).roundToInt()
        ViewUtils.setSize(permissionBgIv!!, newWidth, newHeight)
        batteryItemView?.applySizeRatio(ratio)
        permissionTv?.apply {
            // A fixed 51 px scaled by ratio, so ratio 0.5 gives 25.5 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 51.0f * ratio)
        }
    }

    private fun updateBatteryCell(
        batteryItemView: BatteryCellView,
        current: BatteryInfo?,
        new: BatteryInfo?
    ) {
        // Because prevInfo is left unchanged here, the first change after leaving AOD is compared
        // with the entry shown before AOD.
        if (attributeHelper.isAod == true) {
            // Play no animation in AOD mode
            batteryItemView.setBatteryInfo(new)
            return
        } else {
            // The first call, with prevInfo null, and refreshes of the same address only update
            // the cell.
            if ((current == null || current.address() == new?.address())) {
                batteryItemView.setBatteryInfo(new)
            } else {
                batteryItemView.setBatteryInfo(new)
                // The shown device changed, play the entry animation
                animEnter?.start()
            }
        }
        prevInfo = new
    }

    /**
     * Puts entries whose deviceType is not PHONE first: with the arguments swapped, compareValues
     * ranks true before false, so a PHONE entry compares greater.
     */
    class PhoneFirstComparator : Comparator<BatteryInfo> {
        override fun compare(o1: BatteryInfo, o2: BatteryInfo): Int {
            return compareValues(
                o2.deviceType() != "PHONE",
                o1.deviceType() != "PHONE"
            )
        }
    }


    /**
     * Compares level only when the wrapped comparator reports a tie.
     */
    class SecondaryOrderComparator(
        private val comparator: Comparator<BatteryInfo>
    ) : Comparator<BatteryInfo> {
        override fun compare(o1: BatteryInfo, o2: BatteryInfo): Int {
            val first = comparator.compare(o1, o2)
            return if (first != 0) {
                return first
            } else {
                // Within the same device type group,
                // sort by battery level in descending order (highest level first)
                compareValues(o2.level(), o1.level())
            }
        }
    }

    /**
     * Compares order only when the wrapped type-then-level comparator reports a tie.
     */
    class TertiaryOrderComparator(
        private val comparator: Comparator<BatteryInfo>
    ) : Comparator<BatteryInfo> {
        override fun compare(o1: BatteryInfo, o2: BatteryInfo): Int {
            val second = comparator.compare(o1, o2)
            return if (second != 0) {
                return second
            } else {
                // Otherwise sort by order in descending order
                compareValues(o2.order(), o1.order())
            }
        }
    }
}
