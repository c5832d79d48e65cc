/*
 * A home-screen pedometer card view that shows the day's step percentage as a progress bar, a
 * walking figure that slides along the bar, an overachievement label, an error message or a short
 * reminder frame animation. Bundles from the remote service enter through onDataChanged, which
 * decides child visibility, moves the figure and bar, may start a reminder and sets error text, in
 * that order. While a reminder plays, a delayed handler message marks it as running; newer bundles
 * are parked in latestData and replayed when that message fires or the view is hidden. Ending a
 * reminder is reported back through callRemoteService. All sizes and offsets scale from a 172 by
 * 78 design grid to the measured width and height.
 */
package com.taltato.hearthstone.pedometer.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.launch

class WidgetProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    RemoteServiceView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Walking figure; its background frame animation is started and stopped by
     * startWalkingAnimation.
     */
    private var nDotHumanView: ImageView? = null
    private var walkingRemindView: ImageView? = null
    private var walkingProgressView: PedometerWalkingBgView? = null
    private var overachieveTextView: TextView? = null
    private var errorTextView: TextView? = null
    private var progressAnimator: ValueAnimator? = null
    private var isResumed = false
    /**
     * Last percent applied while the view was visible; used as the start of the next progress
     * animation, to redraw after resizing and to restore the page after a reminder.
     */
    private var prevVisibleProgress = 0
    /**
     * Loaded once in init and reused as the reminder view background; only starts if the resource
     * is an AnimationDrawable.
     */
    private var reachGoalAnimRes: Drawable? = null
    private var walkRemindAnimRes: Drawable? = null
    private var isRtl = false
    private var pedometerTitle: String? = null
    /**
     * Read from the isAod attribute in init; in this mode reminders and walking animations are
     * never played and the text takes the AOD colour.
     */
    private var isAodLayout = false
    /**
     * Flag sent when a reminder ends: 1 for the reach-goal animation, 2 for the hurry-up
     * animation, -1 when none was chosen.
     */
    private var remindAnimType = -1
    /**
     * Only the newest bundle received during a reminder; earlier ones are overwritten. Cleared
     * once a bundle is fully applied.
     */
    private var latestData: Bundle? = null

    /**
     * isAodLayout is read before inflating, because onFinishInflate uses it to pick drawables and
     * colours.
     */
    init {
        // 初始化参数
        context.obtainStyledAttributes(attrs, R.styleable.Pedometer2x1Widget, defStyleAttr, defStyleRes).use {
            isAodLayout = it.getBoolean(R.styleable.Pedometer2x1Widget_isAod, false)
        }
        // The layout is attached to this view, so child lookups in onFinishInflate find its views
        // by id.
        val inflater = LayoutInflater.from(context).cloneInContext(context)
        inflater.inflate(R.layout.pedometer_widget_progress, this, true)
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        reachGoalAnimRes =
            ContextCompat.getDrawable(context, R.drawable.pedometer_reach_goal_frame_anim)
        walkRemindAnimRes =
            ContextCompat.getDrawable(context, R.drawable.pedometer_hurry_up_frame_anim)
        pedometerTitle = context.getString(R.string.pedometer_title)
    }

    /**
     * Looks up the children once and applies the AOD or normal walking drawable and text colour;
     * the figure is mirrored in RTL so it faces the direction of travel.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        walkingProgressView = findViewById(R.id.walking_progress)
        walkingProgressView?.updateAodState(isAodLayout)
        nDotHumanView = findViewById(R.id.n_dot_human)
        nDotHumanView?.setBackgroundResource(
            if (isAodLayout) {
                R.drawable.anim_human_walking_aod
            } else {
                R.drawable.anim_human_walking
            }
        )
        if (isRtl) {
            nDotHumanView?.rotationY = 180f
        }
        errorTextView = findViewById(R.id.error_tv)
        overachieveTextView = findViewById(R.id.overachieve_percent_tv)
        walkingRemindView = findViewById(R.id.remind_anim_iv)

        val textColor = ContextCompat.getColor(
            context,
            if (isAodLayout) R.color.pedometer_aod_bg_color else R.color.pedometer_text_color
        )
        errorTextView?.setTextColor(textColor)
        overachieveTextView?.setTextColor(textColor)
    }

    /**
     * Scales children from design units to the real size. Example: 344 by 156 px gives both ratios
     * 2, so the figure becomes 48 px wide and 72 px tall and the bar 8 px high.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val ratioVertical = height / DESIGN_TOTAL_HEIGHT    //纵向转换比例
        val ratioHorizontal = width / DESIGN_TOTAL_WIDTH    //横向转换比例
        val designHumanWidth = (DESIGN_HUMAN_WIDTH * ratioHorizontal).toInt()//重新设计小人宽度

        // Layout params can only be changed safely after a finished layout; otherwise the resize
        // waits for the next layout pass.
        if (isLaidOut && !isLayoutRequested) {
            resizeWalkingProgressView(ratioHorizontal, ratioVertical, designHumanWidth)
            resizeNDotHumanView(ratioVertical, designHumanWidth)
            resizeErrorView(ratioVertical)
            resizeWalkingRemindView()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // One-shot listener: removed first so it runs for a single layout only.
                    v.removeOnLayoutChangeListener(this)
                    resizeWalkingProgressView(ratioHorizontal, ratioVertical, designHumanWidth)
                    resizeNDotHumanView(ratioVertical, designHumanWidth)
                    resizeErrorView(ratioVertical)
                    resizeWalkingRemindView()
                }
            })
        }
    }

    /**
     * Bundle keys: key_page_state selects the page (0 and 5 progress, 1 and 2 reminders, 3 and 4
     * errors), today_percent is the progress and key_just_walking asks for the walking animation.
     */
    override fun onDataChanged(data: Bundle) {
        // A bundle arriving mid-reminder is held and applied after the reminder ends, so the
        // animation is not cut off.
        if (isRemindingAnimRunning()) {
            latestData = data
            return
        }
        val msgType = data.getInt("key_page_state")
        val currentProgress = data.getInt("today_percent")
        val isWalking = data.getBoolean("key_just_walking")
        // Visibility is set before executeRemindingAnim, so at this point no reminder is pending
        // and the progress views are not hidden for one.
        controlChildViewsVisibility(msgType, currentProgress)
        updateWalkingProgress(msgType, currentProgress, isWalking)
        executeRemindingAnim(msgType, currentProgress)
        updateErrorView(msgType)
        latestData = null
    }

    /**
     * isResumed follows visibility, which gates every animation through isPlayAnimEffect.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val isResumed = (visibility == View.VISIBLE)
        this.isResumed = isResumed
        // Hiding the view mid-reminder drops the timeout message, so the handler never runs. The
        // end notice is sent here, and the page is redrawn from stored data if any, else from
        // the last visible progress.
        if (!isResumed && isRemindingAnimRunning()) {
            stopRemindingAnim()
            markRemindAnimCompleted()
            latestData?.let {
                onDataChanged(it)
                return
            }
            controlChildViewsVisibility(
                0, prevVisibleProgress
            )
        }
    }

    /**
     * Plays a reminder only when animations are allowed and none is pending. Example: page 2
     * starts the reach-goal animation with flag 1; page 1 starts the hurry-up animation with flag
     * 2. The pending message carries the progress and expires after 2550 ms.
     */
    private fun executeRemindingAnim(msgType: Int, currentProgress: Int) {
        if (isPlayAnimEffect() && !isRemindingAnimRunning()) {
            val remindAnimDrawable = when (msgType) {
                2 -> {
                    remindAnimType = 1
                    reachGoalAnimRes as? AnimationDrawable
                }

                1 -> {
                    remindAnimType = 2
                    walkRemindAnimRes as? AnimationDrawable
                }

                else -> {
                    remindAnimType = -1
                    null
                }
            }
            remindAnimDrawable?.let {
                walkingRemindView?.background = it
                it.start()
                // The pending message itself is the running flag read by isRemindingAnimRunning;
                // its obj holds the progress to show afterwards.
                mHandler.obtainMessage(WHAT_REMIND_ANIM_RUNNING, currentProgress)
                    .also { message ->
                        mHandler.sendMessageDelayed(message, 2550L)
                    }
                Log.d(TAG, "executeRemindingAnim")
            }
        } else {
            // When no new reminder may start, a reminder drawable left running is stopped.
            val remindAnim = walkingRemindView?.background as? AnimationDrawable
            if (remindAnim != null && remindAnim.isRunning) {
                remindAnim.stop()
            }
        }
    }

    /**
     * Removing the message also clears the running flag, so later bundles are applied at once.
     */
    private fun stopRemindingAnim() {
        (walkingRemindView?.background as? AnimationDrawable)?.stop()
        mHandler.removeMessages(WHAT_REMIND_ANIM_RUNNING)
    }

    // 根据pageState决定是否显示正在走路的进度条和小人
    private fun controlChildViewsVisibility(msgType: Int, currentProgress: Int) {
        // On reminder pages in AOD mode nothing changes; the previous page stays shown.
        when (msgType) {
            // progress pages
            0, 5 -> {
                updateWalkingProgressVisibility(true, currentProgress)
                walkingRemindView?.visibility = View.GONE
                errorTextView?.visibility = View.GONE
            }

            // reminding animation pages
            1, 2 -> {
                if (!isAodLayout) {
                    walkingRemindView?.visibility = View.VISIBLE
                    updateWalkingProgressVisibility(false)
                    errorTextView?.visibility = View.GONE
                }
            }

            // error pages
            3, 4 -> {
                errorTextView?.visibility = View.VISIBLE
                updateWalkingProgressVisibility(false)
                walkingRemindView?.visibility = View.GONE
            }

            else -> Log.e(TAG, "Unknown msg type: $msgType")
        }
    }

    /**
     * Example: with no reminder pending, 80 shows bar and figure; 100 hides the bar but keeps the
     * figure; 130 also shows the overachievement label.
     */
    private fun updateWalkingProgressVisibility(
        isVisible: Boolean, currentProgress: Int = 0
    ) {
        if (!isVisible) {
            walkingProgressView?.visibility = View.GONE
            nDotHumanView?.visibility = View.GONE
            overachieveTextView?.visibility = View.GONE
        } else {
            val isProgressComplete = currentProgress >= OVERACHIEVE_PERCENT
            val isOverachievePercent = currentProgress > OVERACHIEVE_PERCENT

            // In AOD mode any pending reminder is ended and reported here, and the progress views
            // are shown as if none were running.
            val isAodRemindingAnim = isAodLayout && isRemindingAnimRunning()
            val notRemindingAnim = isAodRemindingAnim || !isRemindingAnimRunning()
            if (isAodRemindingAnim) {
                stopRemindingAnim()
                markRemindAnimCompleted()
            }

            walkingProgressView?.visibility = if (notRemindingAnim && !isProgressComplete) {
                View.VISIBLE
            } else {
                View.GONE
            }

            nDotHumanView?.visibility = if (notRemindingAnim) {
                View.VISIBLE
            } else {
                View.GONE
            }

            overachieveTextView?.visibility =
                if (notRemindingAnim && isOverachievePercent) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * Only progress pages move the bar; page 5 also lets the figure walk when the bundle says the
     * user is walking.
     */
    private fun updateWalkingProgress(msgType: Int, currentProgress: Int, isWalking: Boolean = false) {
        when (msgType) {
            0 -> updateWalkingProgress(currentProgress)

            5 -> {
                updateWalkingProgress(currentProgress)
                if (isPlayAnimEffect() && isWalking) {
                    startWalkingAnimation()
                }
            }
        }
    }

    /**
     * Example: 100 puts the figure at the middle of the track; 130 shows "130%" and puts the
     * figure at the 22% position; below 100 the bar and figure follow the percent.
     */
    private fun updateWalkingProgress(percent: Int) {
        when {
            percent == OVERACHIEVE_PERCENT -> {
                updateHumanTranslationX(50f)
            }
            percent > OVERACHIEVE_PERCENT -> {
                overachieveTextView?.text = buildString {
                    append(percent)
                    append(MARK_PERCENT)
                }
                updateHumanTranslationX(OVERACHIEVE_HUMAN_PERCENT)
            }
            else -> {
                // Only a rise of at least THRESHOLD_PLAY_PROGRESS_ANIM is animated. Example: from
                // 40, 47 animates and 43 jumps straight to 43; any drop also jumps.
                val relativeProgress = (percent - prevVisibleProgress) >= THRESHOLD_PLAY_PROGRESS_ANIM
                val isPlayAnimEffect = isPlayAnimEffect() && relativeProgress
                if (isPlayAnimEffect) {
                    startProgressAnimator(prevVisibleProgress, percent)
                    startWalkingAnimation()
                } else {
                    updateHumanTranslationX(percent.toFloat())
                    walkingProgressView?.setProgress(percent)
                }
            }
        }
        // While hidden the baseline stays put, so on the next visible update the whole change
        // since then can be animated.
        if (isResumed) prevVisibleProgress = percent
        contentDescription = "$pedometerTitle, $percent$MARK_PERCENT"
    }

    /**
     * Percent 0 to 100 maps to the figure's offset from the left edge of the track; RTL negates
     * it.
     */
    private fun updateHumanTranslationX(percent: Float) {
        nDotHumanView?.let {
            val gap = width / DESIGN_TOTAL_WIDTH
            val sign = if (isRtl) -1 else 1
            // Track length left for the figure: 172 minus two 8-unit gaps minus the 24-unit
            // figure, i.e. 132 units, in pixels.
            val distance = ((DESIGN_TOTAL_WIDTH - 2 * DESIGN_LEFT_GAP) * gap - DESIGN_HUMAN_WIDTH * gap)
            // Example: width 344 gives 2 px per unit; 50 gives 16 + 264 × 0.5 = 148 px, and 100
            // gives 280 px, so the figure's right edge ends 16 px from the edge. With width 0 the
            // floor of 8 applies.
            val translationX = (DESIGN_LEFT_GAP * gap + distance * percent / OVERACHIEVE_PERCENT)
                .coerceAtLeast(DESIGN_LEFT_GAP)
            it.translationX = sign * translationX
        }
    }

    /**
     * Runs the figure's frame animation for FRAME_ANIM_EXECUTION_CYCLE, then stops it on its first
     * frame.
     */
    private fun startWalkingAnimation() {
        val walkingAnim = nDotHumanView?.background as? AnimationDrawable
        if (walkingAnim != null) {
            if (!walkingAnim.isRunning) walkingAnim.start()
            CardLabLogger.debugTagged(TAG, "startWalking ${mHandler}, $walkingAnim")
            // Posted runnables carry what 0, so this clears an earlier pending stop and restarts
            // the stop delay; the reminder message (what 2) is untouched.
            mHandler.removeMessages(0)
            mHandler.postDelayed({
                walkingAnim.stop()
                walkingAnim.selectDrawable(0)
                CardLabLogger.debugTagged(TAG, "stopWalking ${mHandler}, $walkingAnim")
            }, FRAME_ANIM_EXECUTION_CYCLE)
        }
    }


    private fun startProgressAnimator(startPercent: Int, endPercent: Int) {
        // Only one progress animation runs at a time; a call during a running animation cancels
        // it and continues from its current value. Cancelling rewinds prevVisibleProgress to the
        // start value so the next update re-animates the gap.
        val fromPercent = (progressAnimator?.animatedValue as? Int) ?: startPercent
        progressAnimator?.cancel()
        // Cancelling runs the cancel and end listeners, which clear progressAnimator, so a new
        // animator is built here.
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofInt(fromPercent, endPercent).apply {
                duration = FRAME_ANIM_EXECUTION_CYCLE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    val value = it.getAnimatedValue() as Int
                    updateHumanTranslationX(value.toFloat())
                    walkingProgressView?.setProgress(value)
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}

                    // startPercent is the value captured when this animator was built, not the
                    // caller's latest start.
                    override fun onAnimationCancel(animation: Animator) {
                        prevVisibleProgress = startPercent
                        progressAnimator = null
                    }
                })
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}

                    // Also runs after a cancel, so the field is always cleared when an animation
                    // finishes or is stopped.
                    override fun onAnimationEnd(animation: Animator) {
                        progressAnimator = null
                    }
                })
            }
            progressAnimator?.start()
        }
    }

    /**
     * Runs on the main looper, so view updates in handleMessage happen on the UI thread.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WHAT_REMIND_ANIM_RUNNING -> {
                    markRemindAnimCompleted()
                    Log.d(TAG, "handleMessage: WHAT_REMIND_ANIM_RUNNING")
                    stopRemindingAnim()
                    latestData?.let {
                        onDataChanged(it)
                        return
                    }
                    // the progress is sent as the message object
                    controlChildViewsVisibility(
                        0,
                        (msg.obj as? Int) ?: msg.arg1
                    )
                }
            }
        }
    }

    /**
     * Tells the remote service which reminder ended; the call runs in the default coroutine scope
     * and its result is not awaited.
     */
    private fun markRemindAnimCompleted() {
        // Fire-and-forget: remindAnimType is read when the coroutine is launched.
        val animFlag = remindAnimType
        getDefaultScope().launch {
            callRemoteService(Bundle().apply {
                putString("method_page_changed", "method_animation_end")
                putInt("key_animation_flag", animFlag)
            })
        }
    }

    /**
     * Animations run only outside AOD mode and while the view is visible.
     */
    private fun isPlayAnimEffect(): Boolean {
        return !isAodLayout && isResumed
    }

    /**
     * True only while the delayed reminder message is still queued.
     */
    private fun isRemindingAnimRunning(): Boolean {
        return mHandler.hasMessages(WHAT_REMIND_ANIM_RUNNING)
    }

    /**
     * Page 3 asks for the battery permission and page 4 reports missing data; other pages keep the
     * old text, which stays hidden.
     */
    private fun updateErrorView(msgType: Int) {
        errorTextView?.let {
            when (msgType) {
                3 -> {
                    it.text = ContextCompat.getString(context, R.string.battery_permission_need)
                    contentDescription = "$pedometerTitle, ${it.text}"
                }

                4 -> {
                    it.text = ContextCompat.getString(context, R.string.pedometer_no_data)
                    contentDescription = "$pedometerTitle, ${it.text}"
                }
            }
        }
    }

    /**
     * Bar height and overachievement text size, margin and top padding scale with the design
     * ratios. The bar also learns the figure width.
     */
    private fun resizeWalkingProgressView(
        ratioHorizontal: Float, ratioVertical: Float, designHumanWidth: Int
    ) {
        val progressParams = walkingProgressView?.layoutParams as? RelativeLayout.LayoutParams
        progressParams?.height = (DESIGN_WALKING_PROGRESS_HEIGHT * ratioVertical).toInt()
        walkingProgressView?.let {
            it.layoutParams = progressParams
            it.updateHumanWidth(designHumanWidth)
        }

        overachieveTextView?.let { overachieveView ->
            overachieveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, OVERACHIEVE_TEXT_SIZE * ratioHorizontal)
            val overachieveParams = overachieveView.layoutParams as? RelativeLayout.LayoutParams
            overachieveParams?.let {
                it.marginEnd = (OVERACHIEVE_MARGIN_END * ratioHorizontal).toInt()
                overachieveView.setPadding(0, (OVERACHIEVE_PADDING_TOP * ratioVertical).toInt(), 0, 0)
            }
            overachieveView.layoutParams = overachieveParams
        }

        // The figure's offset depends on the width, so the last shown progress is applied again at
        // the new size.
        if (prevVisibleProgress > 0) {
            updateWalkingProgress(prevVisibleProgress)
        }
    }

    /**
     * 20 design units of text height, scaled by the vertical ratio.
     */
    private fun resizeErrorView(ratioVertical: Float) {
        errorTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (20f * ratioVertical))
    }

    /**
     * Width comes from the horizontal ratio and height from the vertical one, so the figure can
     * stretch when the aspect differs from the design.
     */
    private fun resizeNDotHumanView(ratioVertical: Float, designHumanWidth: Int) {
        val nDotHumanParams = nDotHumanView?.layoutParams as? RelativeLayout.LayoutParams
        nDotHumanParams?.let {
            it.width = designHumanWidth
            it.height = (DESIGN_HUMAN_HEIGHT * ratioVertical).toInt()
            nDotHumanView?.layoutParams = it
        }
    }

    private fun resizeWalkingRemindView() {
        val walkingRemindParams = walkingRemindView?.layoutParams as? RelativeLayout.LayoutParams
        walkingRemindParams?.let {
            // Both sides follow the width, so the reminder keeps a fixed aspect ratio. Example:
            // width 344 gives 192 by 56 px.
            it.width = width.times(0.55813956f).toInt()
            it.height = width.times(0.1627907f).toInt()
            walkingRemindView?.layoutParams = it
        }
    }

    companion object {
        private const val TAG = "WidgetProgressLayout"
        private const val DEBUG = false
        /**
         * Figure position, in track percent, used while the overachievement label is shown.
         */
        private const val OVERACHIEVE_HUMAN_PERCENT = 22f
        private const val DESIGN_WALKING_PROGRESS_HEIGHT = 4
        private const val DESIGN_HUMAN_WIDTH = 24
        private const val DESIGN_HUMAN_HEIGHT = 36
        /**
         * Design grid size; the measured size divided by these values gives the scale ratios.
         */
        private const val DESIGN_TOTAL_HEIGHT = 78f
        private const val DESIGN_TOTAL_WIDTH = 172f
        private const val DESIGN_LEFT_GAP = 8f
        /**
         * Duration of both the walking frame animation and the progress animator.
         */
        private const val FRAME_ANIM_EXECUTION_CYCLE = 5050L//ms
        private const val OVERACHIEVE_TEXT_SIZE = 24f
        private const val OVERACHIEVE_PADDING_TOP = 3f

        /**
         * Goal percent: at or above it the bar hides, above it the label shows.
         */
        private const val OVERACHIEVE_PERCENT = 100

        /**
         * Smallest rise in percent that is animated instead of applied at once.
         */
        private const val THRESHOLD_PLAY_PROGRESS_ANIM = 5

        /**
         * Message what whose presence in the queue marks a reminder as running.
         */
        private const val WHAT_REMIND_ANIM_RUNNING = 2

        private const val OVERACHIEVE_MARGIN_END = 37.5f
        private const val MARK_PERCENT = "%"
    }
}
