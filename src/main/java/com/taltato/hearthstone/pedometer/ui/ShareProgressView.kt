/*
 * Draws the step-goal progress on a share card as a row of dots, a walking figure that slides
 * along it and, past 100%, a percent label. Both bindData overloads reset a backwards
 * lastWalkPercent, store walkingPercent in dynamicProgress, and post the RTL setup and update onto
 * walkingBgView's queue. update takes one of three paths. At 100% or more it hides the dots and
 * centres the figure. Below 100%, when refreshProgress is set, it either jumps straight to the new
 * percent or runs two linear 5050 ms animators, one for the dots and one for the figure.
 * onSizeChanged computes the ratios, gap and travel range that setHumanProgress needs, and posts
 * pixel sizes to the three children.
 */
package com.taltato.hearthstone.pedometer.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.pedometer.tracking.ActivityPermissionHelper
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.WalkingData
import org.json.JSONObject

/**
 *It is used for share card's display.
 */
class ShareProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * DESIGN_ sizes are units of a 172-wide design, turned into pixels by widthRatio or
     * heightRatio. FRAME_ANIM_EXECUTION_CYCLE times both the figure's frame animation and the
     * progress animators, so the stepping and the slide end together.
     */
    companion object {
        private const val TAG = "ShareProgressView"
        private const val DESIGN_TOTAL_WIDTH = 172
        private const val DESIGN_LEFT_GAP = 8
        private const val DESIGN_HUMAN_WIDTH = 24
        private const val DESIGN_HUMAN_HEIGHT = 36
        private const val DESIGN_WALKING_PROGRESS_HEIGHT = 4
        private const val DESIGN_PERCENT_MARGIN_BOTTOM = 47
        private const val MARK_PERCENT = "%"
        private const val NORMAL_MODE = 0
        private const val AOD_MODE = 1
        private const val FRAME_ANIM_EXECUTION_CYCLE = 5050L
        private const val FLOAT_50 = 50f

        /**
         * These strings equal the names of the public methods below;
         * KEY_METHOD_SET_RIGHT_CIRCLE_COLOR holds "setRightDotColor".
         */
        const val KEY_METHOD_BIND_DATA = "bindData"
        const val KEY_METHOD_SET_WIDTH_RATIO = "setWidthRatio"
        const val KEY_METHOD_SET_HEIGHT_RATIO = "setHeightRatio"
        const val KEY_METHOD_SET_LEFT_CIRCLE_COLOR = "setLeftCircleColor"
        const val KEY_METHOD_SET_RIGHT_CIRCLE_COLOR = "setRightDotColor"
    }

    private var isRtl = false

    /**
     * Holds the last bound walkingPercent. onSizeChanged hands it to walkingBgView.init, so after
     * a resize the dots are drawn at that progress.
     */
    @Volatile
    private var dynamicProgress = 0f

    /**
     * Main-thread handler that schedules the stop of the figure's frame animation.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())

    private lateinit var walkingBgView: ShareWalkingBgView
    private lateinit var humanView: ImageView
    private lateinit var todayPercent: TextView

    private var widthRatio = 1.0
    private var heightRatio = 1.0

    /**
     * leftGap is the figure's pixel x at 0%, and walkingRange is how far it moves from 0% to 100%.
     * Both stay 0 until onSizeChanged runs, so an earlier setHumanProgress leaves translationX at
     * 0.
     */
    private var leftGap = 0.0
    private var walkingRange = 0.0

    private var leftCircleColor: Int = ContextCompat.getColor(context, R.color.pedometer_walking_circle_color)
    private var rightDotColor: Int = ContextCompat.getColor(context, R.color.pedometer_walking_dot_color)
    private var commonTextColor: Int = ContextCompat.getColor(context, R.color.pedometer_text_color)
    private var humanIcon: Drawable? = context.getDrawable(R.drawable.anim_human_walking)

    // share contianer is normal mode or aod mode
    private var containerType: Int = NORMAL_MODE

    // aod support flag, unused here
    private var isSupportAod: Int = 0

    /**
     * These are kept so a later update can cancel a running slide, or skip starting a second one
     * while one runs.
     */
    private var bgAnimator: ValueAnimator? = null
    private var humanAnimator: ValueAnimator? = null

    private fun isAod() = containerType == AOD_MODE

    /**
     * Reads the colours, icon and mode from XML attributes, then builds the three children. All
     * three start INVISIBLE, and only bindData and update make them visible.
     */
    init {
        // get default color from attr.xml
        context.obtainStyledAttributes(
            attrs, R.styleable.ShareProgressView, defStyleAttr, 0
        ).let {
            // set color for view
            leftCircleColor = it.getColor(
                R.styleable.ShareProgressView_shareLeftCircleColor,
                ContextCompat.getColor(context, R.color.pedometer_walking_circle_color)
            )
            rightDotColor = it.getColor(
                R.styleable.ShareProgressView_shareRightDotColor,
                ContextCompat.getColor(context, R.color.pedometer_walking_dot_color)
            )
            commonTextColor = it.getColor(
                R.styleable.ShareProgressView_shareCommonTextColor,
                ContextCompat.getColor(context, R.color.pedometer_text_color)
            )

            // get icon picture
            humanIcon = it.getDrawable(R.styleable.ShareProgressView_shareHumanIcon) ?: humanIcon

            // get card mode type
            containerType = it.getInt(R.styleable.ShareProgressView_shareProgressContainerUiType, NORMAL_MODE)

            // get support aod to check use or not
            isSupportAod = it.getInt(R.styleable.ShareProgressView_shareProgressIsSupportAod, 0)

            // The dots span the full width and are centred vertically; their height is set later
            // in onSizeChanged.
            walkingBgView = ShareWalkingBgView(context).apply {
                layoutParams =
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        addRule(CENTER_VERTICAL)
                    }
                visibility = View.INVISIBLE
            }

            // The figure is also centred vertically and moves sideways only through translationX.
            // Its background drawable is what startWalking animates.
            humanView = ImageView(context).apply {
                layoutParams =
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    addRule(CENTER_VERTICAL)
                }
                visibility = View.INVISIBLE
                background = humanIcon
                translationX = 0f
            }

            CardLabLogger.debugTagged(TAG, "init setHumanProgress $dynamicProgress")
            // leftGap and walkingRange are still 0 here, so this puts the figure at translationX
            // 0.
            setHumanProgress(dynamicProgress)

            todayPercent = TextView(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    addRule(ALIGN_PARENT_BOTTOM)
                }
                setTextColor(commonTextColor)
                typeface = Typeface.create("ndot", Typeface.NORMAL)
                gravity = Gravity.CENTER
                // This is a fixed pixel size and is not scaled by widthRatio.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 52.5f)
                visibility = View.INVISIBLE
                includeFontPadding = false
                maxLines = 1
                isAllCaps = true
                textDirection = View.TEXT_DIRECTION_LOCALE
            }
            // Children added later draw over earlier ones, so the label and the figure sit on top
            // of the dots.
            addView(walkingBgView)
            addView(humanView)
            addView(todayPercent)

            it.recycle()
            CardLabLogger.debugTagged(TAG, "init end")
        }
    }

    /**
     * Parses five fields from the JSON. A malformed string or any missing key makes runCatching
     * return null, and then nothing on screen changes. Example:
     * {"walkingPercent":60,"lastWalkPercent":30,"isJustWalking":true,"isAnimateValid":true,"refreshProgress":true}.
     */
    fun bindData(walkingDataJson: String) {
        CardLabLogger.debugTagged(TAG, "bindData for json $walkingDataJson")
        val walkingData = runCatching {
            val jsonObject = JSONObject(walkingDataJson)
            val walkingPercent = jsonObject.getInt("walkingPercent")
            val lastWalkPercent = jsonObject.getInt("lastWalkPercent")
            val isJustWalking = jsonObject.getBoolean("isJustWalking")
            val isAnimateValid = jsonObject.getBoolean("isAnimateValid")
            val refreshProgress = jsonObject.getBoolean("refreshProgress")
            WalkingData(walkingPercent, lastWalkPercent, isJustWalking, isAnimateValid, refreshProgress)
        }.getOrNull()
        walkingData?.let {
            // When lastWalkPercent is above walkingPercent (say 80 and then 20), the slide
            // restarts from 0 instead of running backwards.
            if (it.walkingPercent - it.lastWalkPercent < 0) {
                it.lastWalkPercent = 0
            }

            dynamicProgress = it.walkingPercent.toFloat()

            walkingBgView.visibility =
                if (it.walkingPercent >= 100) View.INVISIBLE else View.VISIBLE
            // Runs later on the UI thread. In RTL the figure is mirrored about its vertical axis
            // and the dots view mirrors its start side. The figure is placed at lastWalkPercent
            // first, so an animation starts where the last display ended.
            walkingBgView.post {
                humanView.visibility = View.VISIBLE
                isRtl = ActivityPermissionHelper.isRtl(walkingBgView.context)
                if (isRtl) {
                    humanView.rotationY = 180f
                }
                walkingBgView.refreshRtl(isRtl)
                setHumanProgress(it.lastWalkPercent.toFloat())
                update(it)
            }
        }
    }

    /**
     * Same flow as the JSON overload, but for a WalkingData passed in. That object is changed in
     * place: lastWalkPercent, isJustWalking and refreshProgress are rewritten.
     */
    fun bindData(walkingData: WalkingData) {
        CardLabLogger.debugTagged(TAG, "bindData for bean $walkingData")
        if (walkingData.walkingPercent - walkingData.lastWalkPercent < 0) {
            walkingData.lastWalkPercent = 0
        }
        walkingBgView.visibility =
            if (walkingData.walkingPercent >= 100) View.INVISIBLE else View.VISIBLE
        dynamicProgress = walkingData.walkingPercent.toFloat()
        walkingBgView.post {
            humanView.visibility = View.VISIBLE
            isRtl = ActivityPermissionHelper.isRtl(walkingBgView.context)
            if (isRtl) {
                humanView.rotationY = 180f
            }
            setHumanProgress(walkingData.lastWalkPercent.toFloat())
            walkingBgView.refreshRtl(isRtl)
            update(walkingData)
        }
    }

    /**
     * Maps a percent to pixels. For a 344 px wide view, leftGap is 16 and walkingRange is 264, so
     * 50% gives 16 + 132 = 148. In RTL the offset is negated.
     */
    private fun setHumanProgress(percent: Float) {
        var translation = (leftGap + walkingRange * percent / 100).toFloat()
        humanView.translationX = if (isRtl) -translation else translation
    }

    /**
     * In AOD mode the figure is held still on frame 0. Otherwise the frame animation plays, and a
     * delayed task stops it after 5050 ms and returns it to frame 0. This code expects humanView's
     * background to be an AnimationDrawable.
     */
    private fun startWalking() {
        if (isAod()) {
            val animationDrawable = (humanView.background as AnimationDrawable)
            animationDrawable.stop()
            animationDrawable.selectDrawable(0)
            return
        }
        val animationDrawable = (humanView.background as AnimationDrawable)
        if (!animationDrawable.isRunning) {
            animationDrawable.start()
        }
        CardLabLogger.debugTagged(TAG, "startWalking $handler, $animationDrawable")
        handler.removeMessages(0)
        handler.postDelayed({
            animationDrawable.stop()
            animationDrawable.selectDrawable(0)
            CardLabLogger.debugTagged(TAG, "stopWalking $handler, $animationDrawable")
        }, FRAME_ANIM_EXECUTION_CYCLE)
    }

    /**
     * isJustWalking and refreshProgress are each consumed once. A repeated update of the same
     * object neither restarts the frames nor redraws the progress until the caller sets these
     * flags again.
     */
    private fun update(walkingData: WalkingData) {
        CardLabLogger.debugTagged(TAG, "update walkingData $walkingData")
        walkingData.let {
            if (it.isJustWalking && it.isAnimateValid) {
                startWalking()
            }
            it.isJustWalking = false

            // Reaching the goal cancels any slide in progress and records the final percent as
            // lastWalkPercent.
            if (it.walkingPercent >= 100) {
                bgAnimator?.cancel()
                humanAnimator?.cancel()
                updateAfterComplete(it.walkingPercent)
                it.lastWalkPercent = it.walkingPercent
                return
            }

            // Passes -1 (jump) when the gain is under 5 points or in AOD mode. Going from 38 to 40
            // jumps, while going from 30 to 60 animates from 30.
            if (it.refreshProgress) {
                it.refreshProgress = false
                updateBeforeComplete(it,
                    if (it.walkingPercent - it.lastWalkPercent < 5 || isAod()) -1 else it.lastWalkPercent)
            }
        }
    }

    /**
     * At exactly 100 the label is hidden and the figure keeps its normal height. Above 100, for
     * example 120, the label shows "120%" and the figure is lifted 21 design units. In both cases
     * the figure is centred at 50%.
     */
    private fun updateAfterComplete(walkingPercent: Int) {
        walkingBgView.visibility = View.INVISIBLE
        if (walkingPercent > 100) {
            todayPercent.visibility = View.VISIBLE
            todayPercent.text = "${walkingPercent}${MARK_PERCENT}"
            humanView.translationY = -21f * heightRatio.toFloat()
        } else {
            todayPercent.visibility = View.GONE
            humanView.translationY = 0f
        }
        setHumanProgress(50f)
    }

    /**
     * Removes any lift left over from the completed state and shows the dots again.
     */
    private fun updateBeforeComplete(walkingData: WalkingData, animStartProgress: Int = -1) {
        CardLabLogger.debugTagged(TAG, "updateBeforeComplete $walkingData, animStartProgress $animStartProgress")
        if (humanView.translationY != 0f) {
            humanView.translationY = 0f
        }
        walkingBgView.visibility = View.VISIBLE
        todayPercent.visibility = View.INVISIBLE
        // animStartProgress < 0 means not animate, just set display with percent
        if (animStartProgress < 0) {
            // Jump path: both animators are stopped, and the dots and figure are set straight to
            // the final percent.
            bgAnimator?.cancel()
            humanAnimator?.cancel()

            setHumanProgress(walkingData.walkingPercent.toFloat())
            walkingBgView.setProgress(walkingData.walkingPercent)
            walkingData.lastWalkPercent = walkingData.walkingPercent
            return
        } else if (bgAnimator?.isRunning == true) {
            return
        }
        // Each integer step is written into lastWalkPercent, so lastWalkPercent follows what is on
        // screen.
        bgAnimator = ValueAnimator.ofInt(animStartProgress, walkingData.walkingPercent).apply {
            duration = FRAME_ANIM_EXECUTION_CYCLE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val animatedValue = it.animatedValue as Int
                walkingBgView.setProgress(animatedValue)
                walkingData.lastWalkPercent = animatedValue
            }
            start()
        }

        // Uses a float animator so the figure moves smoothly between the integer steps of the
        // dots.
        humanAnimator =
            ValueAnimator.ofFloat(animStartProgress.toFloat(), walkingData.walkingPercent.toFloat()).apply {
            duration = FRAME_ANIM_EXECUTION_CYCLE
            interpolator = LinearInterpolator()
            addUpdateListener {
                setHumanProgress(it.animatedValue as Float)
            }
            start()
        }
        // Starts the figure's frames for the same 5050 ms as the slide.
        startWalking()
    }

    /**
     * Ratios are pixels per design unit, and both are measured against the 172 design width. At
     * 344x172 px, widthRatio is 2.0, leftGap is 16 and walkingRange is 312 - 48 = 264.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        widthRatio = width / DESIGN_TOTAL_WIDTH.toDouble()
        heightRatio = height / DESIGN_TOTAL_WIDTH.toDouble()

        leftGap = DESIGN_LEFT_GAP * widthRatio
        walkingRange = (DESIGN_TOTAL_WIDTH - 2 * DESIGN_LEFT_GAP) * widthRatio - (DESIGN_HUMAN_WIDTH * widthRatio).toInt()

        // the size changed, the layout params need to be redefined.
        post {
            // The child layout params are changed in a posted block after this callback returns,
            // not inside it.
            CardLabLogger.debugTagged(TAG, "onSizeChanged post set layoutParams")
            todayPercent.apply {
                val layoutParams = (layoutParams as LayoutParams)
                layoutParams.bottomMargin = (DESIGN_PERCENT_MARGIN_BOTTOM * widthRatio).toInt()
                this.layoutParams = layoutParams

                setTextColor(commonTextColor)
            }

            humanView.apply {
                val layoutParams = (layoutParams as LayoutParams)
                // The figure box is 24x36 design units, for example 48 px wide at ratio 2.0. This
                // is the same width that walkingRange subtracts.
                layoutParams.width = (DESIGN_HUMAN_WIDTH * widthRatio).toInt()
                layoutParams.height = (DESIGN_HUMAN_HEIGHT * heightRatio).toInt()
                this.layoutParams = layoutParams
            }

            walkingBgView.apply {
                val layoutParams = (layoutParams as LayoutParams).apply {
                    this.height = (DESIGN_WALKING_PROGRESS_HEIGHT * heightRatio).toInt()
                }
                this.layoutParams = layoutParams
                // Passes the same figure width and the last bound percent. The dots view draws
                // nothing until this call is made.
                init((DESIGN_HUMAN_WIDTH * widthRatio).toInt(), dynamicProgress)
            }
        }
    }


    /**
     * Only affects later calls to update and startWalking; nothing is redrawn here.
     */
    fun setAodMode(isAodMode: Boolean) {
        containerType = if (isAodMode) AOD_MODE else NORMAL_MODE
    }

    /**
     * The next onSizeChanged replaces this value with one computed from the view's height.
     */
    fun setHeightRatio(ratio: Double) {
        heightRatio = ratio
    }

    /**
     * Stores the colour on this view only; walkingBgView keeps its own colour fields.
     */
    fun setLeftCircleColor(color: Int) {
        leftCircleColor = color
    }

    fun setRightDotColor(color: Int) {
        rightDotColor = color
    }

    /**
     * The next onSizeChanged replaces this value with one computed from the view's width.
     */
    fun setWidthRatio(ratio: Double) {
        CardLabLogger.debugTagged(TAG, "setWidthRatio $ratio")
        widthRatio = ratio
    }
}
