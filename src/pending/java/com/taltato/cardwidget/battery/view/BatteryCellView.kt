/*
 * Shows one device's battery state: a progress drawable for the level, a device icon, and an
 * indicator icon that animates in and out for charging or power-save status. setBatteryInfo
 * updates the level and device icons at once and pushes the info into a shared flow. While the
 * view is attached, a collector debounces that flow and drives the indicator animations, so status
 * changes appear after a delay. setAttributeHelper has to be called before the first update,
 * because the tint colours, status drawables and animators are all read from that style.
 */
package com.taltato.cardwidget.battery.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import card.display.CardStyle
import card.display.HearthstoneIconLoader
import com.taltato.cardwidget.LayoutIds
import com.taltato.cardwidget.StyleIds
import com.taltato.cardwidget.ViewIds
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getIoScope
import app.toast.DimenUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import model.BatteryInfo
import ui.progress.ArcProgressDrawable
import ui.progress.PieProgressDrawable
import ui.util.ViewUtils
import kotlin.math.roundToInt

class BatteryCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Holds the coroutine that emits into batteryFlow; it is replaced on every emit and cancelled
     * on detach.
     */
    private var indicatorJob: Job? = null
    /**
     * Holds the collector of batteryFlow; it is restarted on every attach and cancelled on detach.
     */
    private var containerJob: Job? = null

    private var containerLayout: RelativeLayout? = null
    private var deviceLayout: RelativeLayout? = null

    private var batteryIconView: ImageView? = null
    private var deviceIconView: ImageView? = null
    private var indicatorIconView: ImageView? = null

    /**
     * The most recent info passed to setBatteryInfo; animateIndicator compares its deviceId with
     * the info being animated and plays the exit animation only when they match.
     */
    private var batteryInfo: BatteryInfo? = null

    private var attributeHelper: CardStyle? = null

    init {
        // Inflated with attachToRoot false and then added, so the layout root becomes this frame's
        // child.
        val view = LayoutInflater.from(context).inflate(LayoutIds.batteryCell, this, false)
        addView(view)
        bindViews(view)

    }

    /**
     * The level and device icons update synchronously, but the indicator only goes through the
     * flow, so it lags behind by the debounce delay.
     */
    private fun emitBatteryInfo(batteryInfo: BatteryInfo) {
        deviceLayout?.visibility = VISIBLE
        batteryIconView?.let {
            updateBatteryIcon(it, batteryInfo)
        }
        deviceIconView?.let {
            applyBatteryDrawable(it, batteryInfo)
        }
        indicatorJob?.cancel()
        indicatorJob = getDefaultScope().launch {
            batteryFlow.emit(batteryInfo)
        }
    }

    /**
     * Each animator is created once on first access; if attributeHelper is still null then, the
     * lazy value stays null for good.
     */
    private val indicatorEnterAnimator: Animator? by lazy {
        createIndicatorEnterAnimator(this)
    }

    private val deviceEnterAnimator: Animator? by lazy {
        createDeviceEnterAnimator(this)
    }

    private val indicatorExitAnimator: Animator? by lazy {
        createIndicatorExitAnimator(this)
    }

    private val deviceExitAnimator: Animator? by lazy {
        createDeviceExitAnimator(this)
    }

    private fun getAnimDeviceEnter(): Animator? = deviceEnterAnimator

    private fun getAnimDeviceExit(): Animator? = deviceExitAnimator

    private fun getAnimIndicatorEnter(): Animator? = indicatorEnterAnimator

    private fun getAnimIndicatorExit(): Animator? = indicatorExitAnimator

    /**
     * replay = 1 lets a collector started on a later attach still receive the last info, and
     * DROP_OLDEST means emit never suspends waiting for a slow collector.
     */
    private val batteryFlow =
        MutableSharedFlow<BatteryInfo>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * The style's template is cloned so that setting the target changes only this view's copy; the
     * same applies to the three create functions below.
     */
    private fun createDeviceEnterAnimator(curRootView: BatteryCellView?): Animator? {
        return curRootView?.attributeHelper?.deviceEnterAnimator?.clone()?.apply {
            target = curRootView.deviceIconView
        }
    }

    private fun createDeviceExitAnimator(curRootView: View?): Animator? {
        return attributeHelper?.deviceExitAnimator?.clone()?.apply {
            target = deviceIconView
        }
    }

    private fun createIndicatorEnterAnimator(curRootView: BatteryCellView?): Animator? {
        return curRootView?.attributeHelper?.chargingEnterAnimator?.clone()?.apply {
            target = curRootView.indicatorIconView
        }
    }

    private fun createIndicatorExitAnimator(curRootView: View?): Animator? {
        return attributeHelper?.chargingExitAnimator?.clone()?.apply {
            target = indicatorIconView
        }
    }

    /**
     * Cancels only an animator that is running, so a stopped or null animator is left untouched.
     */
    private fun cancelAnimator(animator: Animator?) {
        if (animator?.isRunning == true) {
            animator.cancel()
        }
    }

    private fun hideContainer() {
        containerLayout?.visibility = GONE
    }

    /**
     * debounce(STATUS_POP_DELAY) means a burst of updates less than 800 ms apart animates only the
     * last one, and collectLatest cancels an animateIndicator call still running when a newer
     * value arrives. The collector runs on the IO scope, so the view changes inside
     * animateIndicator are posted to the view.
     */
    private fun startBatteryUpdates() {
        containerJob?.cancel()
        containerJob = getIoScope()
            .launch {
                batteryFlow
                    .debounce(STATUS_POP_DELAY)
                    .collectLatest {
                        indicatorIconView?.let { imageView ->
                            animateIndicator(imageView, it)
                        }
                    }
            }
    }

    private fun showContainer() {
        containerLayout?.visibility = VISIBLE
    }


    private fun bindViews(view: View) {
        containerLayout = view.findViewById(ViewIds.container)
        deviceLayout = view.findViewById(ViewIds.deviceLayout)
        batteryIconView = view.findViewById(ViewIds.batteryIcon)
        deviceIconView = view.findViewById(ViewIds.deviceIcon)
        indicatorIconView = view.findViewById(ViewIds.indicatorIcon)
    }

    fun setAttributeHelper(helper: CardStyle) {
        attributeHelper = helper
    }

    /**
     * Scales fixed dp sizes by ratio; for example, ratio 1.5 gives a device icon of 75×45 dp and
     * an indicator of 24×24 dp with a 72 dp top margin, each rounded to whole pixels. bindViews
     * must have found both icons, or the !! throws.
     */
    fun applySizeRatio(ratio: Float) {
        val deviceW = (DimenUtils.dpToPx(context, 50) * ratio).roundToInt()
        val deviceH = (DimenUtils.dpToPx(context, 30) * ratio).roundToInt()
        val indicatorSize = (DimenUtils.dpToPx(context, 16) * ratio).roundToInt()
        val marginTop = (DimenUtils.dpToPx(context, 48) * ratio).roundToInt()

        ViewUtils.setSize(deviceIconView!!, deviceW, deviceH)
        indicatorIconView!!.apply {
            ViewUtils.setSize(this, indicatorSize, indicatorSize)
            ViewUtils.setMargin(this, MARGIN_TOP, marginTop)
        }
    }

    /**
     * Because the flow replays its last value, re-attaching animates the last info again once the
     * debounce delay has passed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startBatteryUpdates()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        indicatorJob?.cancel()
        containerJob?.cancel()
    }

    /**
     * null hides the whole container and emits nothing, so the indicator keeps its last state. The
     * field is assigned only after the emit.
     */
    fun setBatteryInfo(info: BatteryInfo?) {
        if (info == null) {
            hideContainer()
        } else {
            showContainer()
            emitBatteryInfo(info)
        }
        batteryInfo = info
        batteryInfo?.let {
            val level: Int = it.level
            // The content description is built from the device name, the level as text, and the
            // localized status; a status with no mapping adds an empty string.
            contentDescription = context.resources.getString(
                StyleIds.batteryContentDescription,
                batteryInfo?.deviceName,
                level.toString(),
                getStatusText(batteryInfo?.status)
            )
        }
    }

    /**
     * Only the three known status strings are mapped; any other value, including null, gives "".
     */
    private fun getStatusText(status: String?): String {
        return when (status) {
            "CHARGING" -> {
                context.resources.getString(StyleIds.statusCharging)
            }

            "LOW" -> {
                context.resources.getString(StyleIds.statusLow)
            }

            "POWER_SAVE" -> {
                context.resources.getString(StyleIds.statusPowerSave)
            }

            else -> ""
        }
    }

    /**
     * Only CHARGING and POWER_SAVE have an indicator drawable; LOW and every other status return
     * null, which makes animateIndicator hide the indicator.
     */
    private fun getStatusDrawable(batteryInfo: BatteryInfo): Drawable? {
        return when (batteryInfo.status) {
            "CHARGING" -> {
                attributeHelper?.chargingDrawable
            }

            "POWER_SAVE" -> {
                attributeHelper?.powerSaveDrawable
            }

            else -> null
        }
    }

    /**
     * Low battery uses lowBatteryLevelColor. Otherwise, when normalLevelColor is unset the result
     * is null and the drawable keeps its current colour.
     */
    private fun resolveTintColor(batteryInfo: BatteryInfo): Int? = when {
        HearthstoneIconLoader.isLowBattery(batteryInfo) -> {
            attributeHelper?.lowBatteryLevelColor
        }

        else -> {
            val normalLevelColor = attributeHelper?.normalLevelColor ?: return null
            val needAddOpacity =
                attributeHelper?.isAod == false && !DimenUtils.isPad(context)
            if (needAddOpacity) {
                val color = context.getColor(android.R.color.system_neutral1_200)
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val alphaWithOpacity = (255 * 0.4).roundToInt()
                // the translucent color replaces the normal color here
                return Color.argb(alphaWithOpacity, red, green, blue)
            }
            normalLevelColor
        }
    }

    private fun applyBatteryDrawable(imageView: ImageView, batteryInfo: BatteryInfo) {
        // The AOD flag defaults to false when no style has been set.
        val drawable = HearthstoneIconLoader.loadIcon(
            batteryInfo,
            imageView.context,
            attributeHelper?.isAod ?: false
        )
        imageView.setImageDrawable(drawable)
    }

    /**
     * With a status drawable, an indicator that is already visible (or any indicator in AOD) just
     * swaps its image without animating, and the device icon is shifted up by TRANSLATION_Y
     * pixels. Otherwise the exit animators are cancelled and the enter animators are started.
     */
    private fun animateIndicator(indicatorView: ImageView, batteryInfo: BatteryInfo) {
        getStatusDrawable(batteryInfo)?.let { targetDrawable ->
            if (indicatorView.visibility == VISIBLE || attributeHelper?.isAod == true) {
                indicatorView.post {
                    indicatorView.visibility = VISIBLE
                    indicatorView.setImageDrawable(targetDrawable)
                    deviceIconView?.let { it.translationY = TRANSLATION_Y }
                }
            } else {
                // Listeners are cleared before one is added, because the animator is a shared lazy
                // instance and repeated calls would otherwise stack listeners.
                getAnimIndicatorEnter()?.removeAllListeners()
                getAnimIndicatorEnter()?.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        indicatorIconView?.visibility = VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        indicatorIconView?.visibility = VISIBLE
                        deviceIconView?.translationY = TRANSLATION_Y
                    }
                })

                indicatorView.post {
                    cancelAnimator(getAnimIndicatorExit())
                    cancelAnimator(getAnimDeviceExit())
                    getAnimIndicatorEnter()?.start()
                    getAnimDeviceEnter()?.start()

                    indicatorIconView?.setImageDrawable(targetDrawable)
                }
            }
        } ?: run {
            // The exit animation plays only when the indicator is showing, the info is for the
            // same device as the stored one, and the view is not in AOD; every other case hides
            // the indicator and resets the shift at once.
            if (indicatorView.visibility == VISIBLE
                && this.batteryInfo?.deviceId == batteryInfo.deviceId &&
                attributeHelper?.isAod == false
            ) {
                getAnimIndicatorExit()?.removeAllListeners()
                getAnimIndicatorExit()?.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        indicatorView.visibility = INVISIBLE
                        deviceIconView?.translationY = 0f
                    }
                })

                indicatorView.post {
                    cancelAnimator(getAnimIndicatorEnter())
                    cancelAnimator(getAnimDeviceEnter())
                    getAnimIndicatorExit()?.start()
                    getAnimDeviceExit()?.start()
                }
            } else {
                indicatorView.post {
                    indicatorView.visibility = INVISIBLE
                    deviceIconView?.translationY = 0f
                }
            }
        }
    }

    /**
     * An existing drawable of the type that matches the mode is updated in place; otherwise a new
     * one is created and set. AOD uses an arc with a 1 dp stroke and other modes use a pie, so
     * switching mode replaces the drawable because the cast fails.
     */
    private fun updateBatteryIcon(imageView: ImageView, batteryInfo: BatteryInfo) {
        when (attributeHelper?.isAod ?: false) {
            true -> {
                (imageView.drawable as? ArcProgressDrawable)?.also { arcDrawable ->
                    resolveTintColor(batteryInfo)?.also(arcDrawable::setColor)
                    arcDrawable.setProgress(batteryInfo.level)
                } ?: ArcProgressDrawable().apply {
                    resolveTintColor(batteryInfo)?.also(::setColor)
                    setStrokeWidthDp(1f, imageView.resources.displayMetrics)
                    setProgress(batteryInfo.level)
                    imageView.setImageDrawable(this)
                }
            }

            false -> {
                (imageView.drawable as? PieProgressDrawable)?.also {
                    resolveTintColor(batteryInfo)?.also(it::setColor)
                    it.setProgress(batteryInfo.level)
                } ?: (PieProgressDrawable().apply {
                    resolveTintColor(batteryInfo)?.also(::setColor)
                    setProgress(batteryInfo.level)
                    imageView.setImageDrawable(this)
                })
            }
        }
    }

    /**
     * TRANSLATION_Y is in pixels, as translationY expects, and STATUS_POP_DELAY is the debounce
     * delay in milliseconds.
     */
    companion object {
        private const val TRANSLATION_Y = -22f
        private const val STATUS_POP_DELAY = 800L
        private const val MARGIN_TOP = "layout_marginTop"
    }
}
