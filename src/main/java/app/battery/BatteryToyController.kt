/*
 * Drives a battery display on the glyph matrix. It reads the sticky battery broadcast, or
 * BatteryManager when no broadcast comes back, and keeps the level, charging state and a derived
 * dot count in one mutable BatteryMatrixData. While charging, a 500 ms handler loop redraws and
 * advances an animation index. At a level of 1% or less, a looping skull sequence plays instead;
 * otherwise a single frame with the percent text is drawn. Every update passes through
 * updateMatrix, which sets batteryType before any render because render branches on it. Call start
 * first; postRefresh tears everything down on the handler thread.
 */
package app.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Handler
import androidx.core.content.ContextCompat
import app.device.AppIntents
import app.device.GlyphToyService
import app.matrix.BitmapUtils2
import app.matrix.GlyphMatrixFrame
import app.matrix.GlyphMatrixObject
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlin.math.roundToInt

class BatteryToyController(
    private val context: GlyphToyService,
    private val handler: Handler?
) {
    // 低电量动画帧序列：显示后的停留时间（毫秒）+ 头骨图片资源
    companion object {
        /**
         * The frames are played in order and wrap around, so one full cycle lasts 11000 ms, and
         * skull_0 appears twice.
         */
        private val skullTimings = listOf(
            Pair(5000L, R.drawable.skull_0),
            Pair(1000L, R.drawable.skull_1),
            Pair(2000L, R.drawable.skull_0),
            Pair(3000L, R.drawable.skull_2)
        )
    }

    /**
     * One instance is mutated in place by every update and read by both runnables; the skull loop
     * renders a copy, so the shared skullImg never changes.
     */
    data class BatteryMatrixData(
        var batteryLevel: Int = 0,
        var isCharging: Boolean = false,
        var batteryType: BatteryType = BatteryType.NORMAL,
        var containDots: Int = 0,
        var skullImg: Int = R.drawable.skull_0,
        var chargingAnimatorIndex: Int = 0
    )

    enum class BatteryType { NORMAL, CHARGING, LOW_BATTERY_1 }

    private var batteryMatrixInfo = BatteryMatrixData()
    private var showDots = true
    private var animatingCycle = false
    private var batteryPollingActive = false
    /**
     * This is recomputed whenever containDots changes, so the wrap point of the charging loop
     * follows the current level.
     */
    private var maxChargingStep: Int = 0
    /**
     * When set, the receiver is not subscribed and updateMatrix skips the charging and low-battery
     * modes, drawing only the static frame.
     */
    private var previewMode: Boolean = false
    private fun drawableToBitmap(context: Context, resId: Int): Bitmap {
        return BitmapUtils2.drawableToBitmap(ContextCompat.getDrawable(context, resId))
    }

    /** 文字图层：只显示百分比数字，如 "75%"、"100%" */
    private fun buildPercentText(level: Int): GlyphMatrixObject {
        // The x position moves left as the string gets wider: 100 gives x 3, 10 to 99 give 5, and
        // 0 to 9 give 8, all on row 9.
        return GlyphMatrixObject.ObjectBuilder()
            .setText("$level%")
            .setAntiAlias(true)
            .setPosition(if (level == 100) 3 else if (level >= 10) 5 else 8, 9)
            .build()
    }

    // 构建头骨图片对象
    private fun buildSkullImage(resId: Int): GlyphMatrixObject {
        val skullBitmap = drawableToBitmap(context, resId)
        return GlyphMatrixObject.ObjectBuilder()
            .setBitmap(skullBitmap)
            .setPosition(0, 0)
            .build()
    }

    /** 电池变化广播接收器 */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFromIntent(intent)
        }
    }

    private fun registerBatteryReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // Passing a null receiver only reads the current sticky battery intent without
        // subscribing, so preview mode draws once and gets no later updates.
        val firstIntent = context.registerReceiver(if (previewMode) null else batteryReceiver, filter)
        if (firstIntent != null) {
            updateFromIntent(firstIntent)
            CardLabLogger.debugTagged("BatteryToy","registerReceiver firstIntent not null")
        } else {
            // With no sticky intent, the level and charging state are read from BatteryManager
            // instead.
            updateFromBatteryManager()
        }
    }

    // 充电动画轮询
    private val batteryPollRunnable = object : Runnable {
        override fun run() {
            if (batteryPollingActive) {
                if (batteryMatrixInfo.isCharging) {
                    // The frame is drawn before the index moves, so the first tick after
                    // startPolling shows index 0.
                    render(batteryMatrixInfo, showDots)
                    // The index counts 0 up to maxChargingStep + 1, then wraps; with
                    // maxChargingStep 3, the frames are 0,1,2,3,4,0 at 500 ms apart.
                    if (batteryMatrixInfo.chargingAnimatorIndex > maxChargingStep) {
                        batteryMatrixInfo.chargingAnimatorIndex = 0;
                    }else {
                        batteryMatrixInfo.chargingAnimatorIndex++;
                    }
                    handler?.postDelayed(this, 500)
                } else {
                    // batteryPollingActive is cleared here, so a later startPolling() posts again.
                    batteryPollingActive = false
                    handler?.removeCallbacks(this)
                    batteryMatrixInfo.chargingAnimatorIndex = 0;
                }
            }
        }
    }

    private fun startPolling() {
        if (!batteryPollingActive) {
            batteryPollingActive = true
            batteryMatrixInfo.chargingAnimatorIndex = 0;
            maxChargingStep = BatteryLevelMapper.chargingStepsFor(batteryMatrixInfo.containDots)
            handler?.post(batteryPollRunnable)
        }
    }

    // 低电量时循环播放头骨动画
    private val chargingAnimRunnable = object : Runnable {
        private var index = 0;
        override fun run() {
            if (animatingCycle) {
                // This is checked again on every tick, so plugging in or a level above 1 ends the
                // loop on its next run even without stopCycleAnimation.
                if (batteryMatrixInfo.batteryLevel <= 1 &&  !batteryMatrixInfo.isCharging){
                    val skullImg = skullTimings[index].second
                    render( batteryMatrixInfo.copy(skullImg = skullImg), showDots)
                    // The delay is the duration paired with the image just drawn: at index 0,
                    // skull_0 stays for 5000 ms, then skull_1 stays for 1000 ms.
                    val duration = skullTimings[index].first;

                    if (index >= skullTimings.size -1) {
                        index = 0;
                    } else {
                        index++;
                    }
                    handler?.postDelayed(this, duration)
                } else {
                    handler?.removeCallbacks(this)
                }

            }
        }
    }

    private fun startCycleAnimation() {
        if (!animatingCycle) {
            animatingCycle = true
            handler?.post(chargingAnimRunnable)
        }
    }

    private fun stopPolling() {
        if (batteryPollingActive) {
            batteryPollingActive = false
            handler?.removeCallbacks(batteryPollRunnable)
        }
    }

    private fun stopCycleAnimation() {
        if (animatingCycle) {
            animatingCycle = false
            handler?.removeCallbacks(chargingAnimRunnable)
        }
    }

    private fun unregisterBatteryReceiver() {
        try {
            // Any exception is only logged, so stopAll still goes on to stop both loops.
            context.unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            CardLabLogger.error("unregisterReceiver: ${e.message}")
        }
    }

    private fun stopAll() {
        unregisterBatteryReceiver()
        stopPolling()
        stopCycleAnimation()
    }

    private fun updateFromIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
            batteryMatrixInfo.apply {
                // The value is scaled to a percentage and truncated: level 37 of scale 50 gives
                // 74, and a missing level extra gives 0.
                batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0f /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)).toInt()
                isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                // For 75% this is 366.75, which rounds to 367.
                containDots = (batteryLevel * 489 / 100f).roundToInt()
            }
            maxChargingStep = BatteryLevelMapper.chargingStepsFor(batteryMatrixInfo.containDots)
        }
        updateMatrix()
    }
    // 渲染点阵和图层
    private fun render(info: BatteryMatrixData, showDots: Boolean) {
        val builder = when (info.batteryType) {
            BatteryType.LOW_BATTERY_1  -> {
                GlyphMatrixFrame.FrameBuilder()
                    .setBuffer3(
                        BatteryLevelMapper.renderBuffer(
                            info,
                            showDots,
                            AppIntents.isRtl(context)
                        )
                    )
                    .setLayer1Object(buildSkullImage(info.skullImg))
            }

            else -> {
                GlyphMatrixFrame.FrameBuilder()
                    .setBuffer3(
                        BatteryLevelMapper.renderBuffer(
                            info,
                            showDots,
                            AppIntents.isRtl(context)
                        )
                    ).apply {
                        // showDots also gates the percent text, while the low-battery branch above
                        // layers the skull image regardless.
                        if (showDots) setLayer1Object(buildPercentText(info.batteryLevel))
                    }
            }
        }

        context.setMatrixFrame(builder.build(context).render())
    }


    private fun updateFromBatteryManager() {
        // A null service leaves level 0 and not charging, which outside preview mode selects the
        // low-battery skull.
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        batteryMatrixInfo.apply {
            batteryLevel = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
            isCharging = bm?.isCharging == true
            containDots = (batteryLevel * 489 / 100f).roundToInt()
        }
        maxChargingStep = BatteryLevelMapper.chargingStepsFor(batteryMatrixInfo.containDots)
        CardLabLogger.debugTagged("BatteryToy","Update by Manager, batteryLevel: ${batteryMatrixInfo.batteryLevel}")
        updateMatrix()
    }

    private fun updateMatrix() {
        CardLabLogger.debugTagged("BatteryToy","Update matrix, current batteryMatrixInfo: $batteryMatrixInfo")
        when {
            // Charging takes priority over low battery, so a phone at 1% on the charger shows the
            // charging loop; the skull loop is stopped first so only one runnable draws.
            batteryMatrixInfo.isCharging && !previewMode -> {
                batteryMatrixInfo.batteryType = BatteryType.CHARGING
                stopCycleAnimation()
                startPolling()
            }
            batteryMatrixInfo.batteryLevel <= 1 && !previewMode-> {
                batteryMatrixInfo.batteryType = BatteryType.LOW_BATTERY_1
                stopPolling()
                startCycleAnimation()
            }
            else -> {
                batteryMatrixInfo.batteryType = BatteryType.NORMAL
                // A pending charging or skull loop sees its condition fail on its next tick and
                // stops itself, so this single frame stays on screen.
                render(batteryMatrixInfo, showDots)
            }
        }
    }

    // 触发重绘
    fun redraw() {
        // This re-renders the current state without reading the battery again or changing the
        // mode.
        render(batteryMatrixInfo, showDots)
    }

    fun start(previewMode: Boolean) {
        this.previewMode = previewMode
        registerBatteryReceiver()
    }

    fun postRefresh() {
        // The call is posted rather than run directly, so teardown happens on the handler's thread
        // after callbacks already queued; with a null handler nothing is stopped.
        handler?.post { stopAll() }
    }
}
