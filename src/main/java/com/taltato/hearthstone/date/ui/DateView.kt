/*
 * Builds a two-sided date card: a front page with a large day number, and a back page with holiday
 * and "more" lines that comes into view as the front page shrinks. A single progress value from 0
 * (front page in full) to 1 (back page open) drives every visual. changeViewByProgress uses it to
 * resize the front page, move and shrink the day text toward the small day-and-week row, blend
 * colors, and grow or hide the dot. Vertical drags caught in dispatchTouchEvent feed flipY while
 * the finger moves; on release, dealFlipOver animates progress to 0 or 1 and reports the settled
 * state through the scroll-state listener. setDateInfo applies a JSON layout bean, while
 * layout-dependent pixel values are computed only in the posted block of onSizeChanged, which also
 * marks the view ready and applies the state requested by setScrollState.
 */
package com.taltato.hearthstone.date.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taltato.hearthstone.common.FontTextView
import app.device.AppIntents
import com.taltato.hearthstone.common.ReflectUtils
import com.taltato.hearthstone.date.bean.DateLayoutBean
import com.taltato.hearthstone.date.bean.DateViewLayoutInfoBean
import com.taltato.hearthstone.date.bean.DateViewLayoutParams
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject

@SuppressLint("MissingInflatedId")
class DateView @JvmOverloads @Throws(PackageManager.NameNotFoundException::class) constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : VScrollAdapterView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Root frame returned by createView. setDateInfo may replace its background, and its size is
     * reset after each resize.
     */
    private lateinit var containerView: CDFrameLayout
    /**
     * Front page. Its height shrinks from the full view height by up to maxOffset as progress goes
     * to 1, and a tap on it calls the date listener.
     */
    private lateinit var onePage: FrameLayout
    /**
     * Large day number on the front page. changeViewByProgress moves it through its margins and
     * shrinks its text toward the small day's spot.
     */
    private lateinit var dayTv: FontTextView
    private lateinit var dayOfWeekTv: FontTextView
    private lateinit var holidayTv: FontTextView
    private lateinit var moreTv: TextView
    private lateinit var lineView: View

    private lateinit var spaceView: View
    private lateinit var linearLayout: LinearLayout
    /**
     * Back page below the front page in the column. Its height is maxOffset when the second page
     * is enabled and 0 otherwise.
     */
    private lateinit var secondPageLL: LinearLayout
    /**
     * Dot added first to the container, so it is drawn beneath the pages. With point animation it
     * grows into a circle as progress rises; otherwise it shows only at progress 0.
     */
    private lateinit var pointView: View
    /**
     * Row at the top start corner holding the small day and the day of week. Its bottom edge sets
     * maxOffset, and its position sets where dayTv ends up at progress 1.
     */
    private lateinit var smallDayAndWeek: LinearLayout
    /**
     * Nothing in this class makes this view visible. Its width and its place in the row serve as
     * the target spot for dayTv.
     */
    private lateinit var smallDayTv: TextView

    /**
     * Copied from the bean params. checkViewVisibility keeps the dot shown in the open state only
     * when this is true.
     */
    private var hasPointAnimation: Boolean = false
    /**
     * True once the current gesture has moved past scaledTouchSlop vertically. From then on the
     * view consumes the moves and the release of that gesture.
     */
    private var isFlip: Boolean = false;
    /**
     * 0 shows the front page in full and 1 shows the back page open. Only setProgressF writes it,
     * and it skips equal values.
     */
    private var progress = 0.0f
    /**
     * Only one flip animation runs at a time, because startTriangleAnimation cancels the previous
     * one before starting another.
     */
    private var animator: ValueAnimator? = null
    /**
     * Pixels the front page loses at progress 1: view height minus the bottom of the small row. It
     * is null until the first posted layout; meanwhile flipY divides by 1 and changeViewByProgress
     * uses 0.
     */
    private var maxOffset: Float? = null

    /**
     * Touch coordinates in view pixels; -1 means not recorded in this gesture.
     */
    private var downX = -1f
    private var downY = -1f
    private var moveX = -1f
    private var moveY = -1f
    private var upX = -1f
    private var upY = -1f
    /**
     * Y where the drag last reversed direction. The slop test measures from here instead of downY;
     * -1 means no reversal yet.
     */
    private var flipMoveY = -1f
    /**
     * Y of the previous move event. It is reset to -1 on down, up and cancel, so the first move of
     * a gesture is compared with downY.
     */
    private var lastMoveY = -1f
    /**
     * Fixed pixel distance a drag must cover before it counts as a flip.
     */
    private var scaledTouchSlop = 5
    private var flipSate = -1 // 1向上，2向下
    /**
     * Set once the first posted layout pass has run. Before that, setScrollState only stores its
     * target.
     */
    private var isAllViewPostFlag: Boolean = false
    /**
     * Copied from the bean. When false, dispatchTouchEvent passes every event straight to the
     * superclass and the card never flips by touch.
     */
    private var showSecondPage = false
    private var dateLayoutBean: DateLayoutBean? = null
    /**
     * Last state reported to the scroll listener. setDateInfo reads it to choose between plain
     * colors and end-of-gradient colors.
     */
    private var currentScrollState = false
    /**
     * State asked for by setScrollState; doActionWhenAllViewPost applies it after each layout
     * pass.
     */
    private var targetScrollState = false
    /**
     * Pixel offsets from refreshParamsInfo. dayTv's bottom margin is dayMaxOffsetY at progress 0
     * and falls to dayMinOffsetY at 1, while its left margin moves from 0 to dayMaxOffsetX.
     */
    private var dayMarginBottom = 0
    private var dayMaxOffsetX = 0
    private var dayMaxOffsetY = 0
    private var dayMinOffsetY = 0

    /**
     * Cleared on each down and fed only that down event and the flip moves, so the release speed
     * reflects the drag itself.
     */
    private val velocityTracker by lazy { VelocityTracker.obtain() }
    private var flipAnimationDuration = DEFAULT_FLIP_ANIMATION_DURATION
    /**
     * Start and end color resource ids for each gradient, -1 when unset. Each pair is built from
     * the bean on its first use and reused afterwards.
     */
    private var dayColorGradientPair: Pair<Int, Int>? = null
    private var dayOfWeekColorGradientPair: Pair<Int, Int>? = null
    private var holidayColorPair: Pair<Int, Int>? = null
    private var moreColorPair: Pair<Int, Int>? = null
    private var lineColorPair: Pair<Int, Int>? = null
    /**
     * Start and end dot size in pixels. It is computed from the view size on first use and then
     * kept.
     */
    private var pointSizeGradientPair: Pair<Int, Int>? = null

    /**
     * Colors used when a gradient has no ids. setDateInfo replaces them with the bean's colors.
     */
    private var pointColor: Int = Color.parseColor(DEFAULT_POINT_COLOR_STR)
    private var dayOfWeekColor: Int = Color.parseColor(DEFAULT_DAY_OF_WEEK_COLOR_STR)
    private var dayColor: Int = Color.parseColor(DEFAULT_DAY_COLOR_STR)
    private var daySmallColor: Int = Color.parseColor(DEFAULT_DAY_SMALL_COLOR_STR)
    private var holidayColor: Int = Color.parseColor(DEFAULT_HOLIDAY_COLOR_STR)
    private var moreColor: Int = Color.parseColor(DEFAULT_MORE_COLOR_STR)
    private var lineColor: Int = Color.parseColor(DEFAULT_LINE_COLOR_STR)
    private var defaultDayOfWeekSize: Float = DEFAULT_DAY_OF_WEEK_TEXT_SIZE
    private var defaultDaySize: Float = DEFAULT_DAY_TEXT_SIZE
    private var defaultDaySmallSize: Float = DEFAULT_DAY_TEXT_SMALL_SIZE
    private var defaultHolidaySize: Float = DEFAULT_HOLIDAY_TEXT_SIZE
    private var defaultMoreSize: Float = DEFAULT_MORE_TEXT_SIZE
    /**
     * Dot diameter in pixels. The default is used as pixels, while a size from the bean is
     * converted from dp.
     */
    private var pointSize: Int = DEFAULT_POINT_SIZE
    private var defaultDayOfWeekDesc: String = DEFAULT_DAY_OF_WEEK_TEXT_DESC
    private var defaultDayDesc: String = DEFAULT_DAY_TEXT_DESC
    private var defaultHolidayDesc: String = DEFAULT_HOLIDAY_TEXT_DESC
    private var defaultMoreDesc: String = DEFAULT_MORE_TEXT_DESC
    /**
     * Dot insets in dp; refreshParamsInfo and initPointSizeGradientPair convert them with dp2px.
     */
    private var pointMinSize: Int = DEFAULT_POINT_SIZE
    private var pointMarginStart: Int = DEFAULT_POINT_MARGIN_START
    private var pointMarginTop: Int = DEFAULT_POINT_MARGIN_TOP
    /**
     * Last JSON string passed to setDateInfo; an identical string is ignored.
     */
    private var dateLayoutJson: String = ""
    /**
     * All four listeners are called with null for clicks; only the scroll listener gets a JSON
     * object.
     */
    private var dateClickListener: Consumer<JSONObject?>? = null
    private var holidayClickListener: Consumer<JSONObject?>? = null
    private var moreClickListener: Consumer<JSONObject?>? = null
    private var scrollStateChangeListener: Consumer<JSONObject?>? = null
    /**
     * Appears only in log messages.
     */
    private var widgetId: String = ""

    /**
     * The view tree is built and handed to the superclass during construction, so every lateinit
     * view exists before any other method runs.
     */
    init {
        setSingleView(createView())
        isClickable = true
    }

    /**
     * Animation frames come through here. Progress updates at once, while the layout change is
     * posted to run after the current frame.
     */
    private fun changeProgress(progress: Float) {
        setProgressF(progress, true)
    }

    /**
     * Lays out every part for one progress value. Example: height 332 and maxOffset 272 give a
     * front page of 332 - 136 = 196 px at 0.5. A fresh LayoutParams is set each time so the front
     * page is measured again at its new height.
     */
    private fun changeViewByProgress(percent: Float) {
        val offset = maxOffset?.toInt() ?: 0
        onePage.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height - offset * percent).toInt())
        dayTv.setTextColor(obtainDayTextColorByPercent(percent))
        val layoutParamsDay = dayTv.layoutParams as FrameLayout.LayoutParams

        layoutParamsDay.setMargins(
            obtainDayMarginStartByPercent(percent).toInt(),
            0,
            0,
            obtainDayMarginBottomByPercent(percent).toInt()
        )
        // Size in pixels, interpolated between the bean's day and daySmall sizes.
        dayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, obtainTextSizeByPercent(percent))
        dayOfWeekTv.setTextColor(obtainDayOfWeekColorByPercent(percent))
        holidayTv.setTextColor(obtainHolidayTextColorByPercent(percent))
        moreTv.setTextColor(obtainMoreTextColorByPercent(percent))
        lineView.setBackgroundColor(obtainLineColorByPercent(percent))

        // Without point animation the dot is a plain marker. It is hidden whenever the card is
        // even partly flipped and shown again only at exactly 0.
        if (dateLayoutBean?.params?.hasPointAnimation == true) {
            pointView.layoutParams.apply {
                val size = obtainPointSizeByPercent(percent)
                width = size
                height = size
            }
        } else {
            if (percent != 0f && pointView.visibility == View.VISIBLE) {
                pointView.visibility = View.GONE
            } else if (percent == 0f && (pointView.visibility == View.GONE || pointView.visibility == View.INVISIBLE)) {
                pointView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Applies visibility from the current bean. Until this runs after the first layout, the views
     * keep the INVISIBLE state set in createView. A holiday or more line shows only when its desc
     * is non-empty, and the divider follows the more line.
     */
    private fun checkViewVisibility() {
        val showSecondPage = dateLayoutBean?.params?.isShowSecondPage ?: false
        val showDayOfWeek = dateLayoutBean?.params?.isShowDayOfWeek ?: false
        val showHoliday = (dateLayoutBean?.holiday?.desc?.length ?: 0) > 0
        val showMore = (dateLayoutBean?.more?.desc?.length ?: 0) > 0
        dayTv.visibility = View.VISIBLE
        secondPageLL.visibility = if (showSecondPage) View.VISIBLE else View.GONE
        // The dot stays visible in the open state only when it animates; a plain dot shows only
        // while closed.
        pointView.visibility = if (showSecondPage && (hasPointAnimation || !currentScrollState)) View.VISIBLE else View.GONE
        holidayTv.visibility = if (showHoliday) View.VISIBLE else View.GONE
        moreTv.visibility = if (showMore) View.VISIBLE else View.GONE
        lineView.visibility = if (showMore) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the day of week's width in the small row, and
        // refreshParamsInfo reads the row's width to place the day.
        dayOfWeekTv.visibility = if (showDayOfWeek) View.VISIBLE else View.INVISIBLE

    }

    /**
     * Builds the tree: a container frame holding the dot, a vertical column of front page and back
     * page, and the small day-and-week row on top. The views are added in that order, so the dot
     * is drawn first and the small row last.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun createView(): View {
        val margin12 = dp2px(12)
        val margin16 = dp2px(16)
        val margin8 = dp2px(8)
        val isRtl = AppIntents.isRtl(context)

        return CDFrameLayout(context).apply {
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                17
            )
            linearLayout = LinearLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.VERTICAL
            }

            onePage = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setOnClickListener {
                    dateClickListener?.accept(null)
                }
            }

            dayTv = FontTextView(context, null).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                )
                text = defaultDayDesc
                visibility = View.INVISIBLE
                setTextColor(dayColor)
                setTextSize(defaultDaySize)
                setCustomTypeface(1)
            }

            secondPageLL = LinearLayout(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                orientation = LinearLayout.VERTICAL
                setOnClickListener {
                    holidayClickListener?.accept(null)
                    Log.d(TAG, "click second page")
                }
            }

            holidayTv = FontTextView(context, null).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
                )
                visibility = View.INVISIBLE
                // Right-to-left layouts align the holiday text to the start and others to the end,
                // both along the bottom.
                gravity = if (isRtl) Gravity.START or Gravity.BOTTOM else Gravity.END or Gravity.BOTTOM
                setPadding(margin16, 0, margin16, 0)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                text = defaultHolidayDesc
                visibility = View.INVISIBLE
                setTextSize(defaultHolidaySize)
                setCustomTypeface(1)
                setTextColor(holidayColor)
                setOnClickListener {
                    holidayClickListener?.accept(null)
                    Log.d(TAG, "click tvHoliday")
                }
            }

            lineView = View(context).apply {
                visibility = View.INVISIBLE
                layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                        setMargins(margin16, margin8, margin16, 0)
                    }
                setBackgroundResource(android.R.color.black)
                setOnClickListener {
                    holidayClickListener?.accept(null)
                    Log.d(TAG, "click tvHoliday")
                }
            }
            moreTv = TextView(context).apply {
                visibility = View.INVISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                gravity = if (isRtl) Gravity.START else Gravity.RIGHT
                setPadding(margin16, margin8, margin16, 0)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = defaultMoreDesc
                visibility = View.INVISIBLE
                setTextSize(defaultMoreSize)
                setTextColor(moreColor)
                setOnClickListener {
                    moreClickListener?.accept(null)
                    Log.d(TAG, "click tvMore")
                }
            }

            spaceView = View(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 32)
                setOnClickListener {
                    moreClickListener?.accept(null)
                    Log.d(TAG, "click viewSpace")
                }
            }
            onePage.addView(dayTv)
            secondPageLL.addView(holidayTv)
            secondPageLL.addView(lineView)
            secondPageLL.addView(moreTv)
            secondPageLL.addView(spaceView)
            linearLayout.addView(onePage)
            linearLayout.addView(secondPageLL)
            pointView = ImageView(context).apply {
                visibility = View.INVISIBLE
                // Starts at 8 dp and centred. refreshParamsInfo later replaces these params with
                // pointSize and margins that move the dot toward a corner.
                layoutParams = FrameLayout.LayoutParams(margin8, margin8, Gravity.CENTER)
                background = obtainPointDrawable(pointColor)
            }

            smallDayAndWeek = LinearLayout(context).apply {
                layoutParams = (FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START
                )).apply {
                    // The margins mirror so the row sits 12 dp in from the top and from the start
                    // edge in both directions.
                    if (AppIntents.isRtl(context)) {
                        setMargins(0, margin12, margin12, 0)
                    } else {
                        setMargins(margin12, margin12, 0, 0)
                    }
                }
                gravity = Gravity.CENTER
                orientation = LinearLayout.HORIZONTAL
            }

            smallDayTv = FontTextView(context, null).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                visibility = View.INVISIBLE
                text = defaultDayDesc
                setTextSize(defaultDaySmallSize)
                setCustomTypeface(1)
            }

            dayOfWeekTv = FontTextView(context, null).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                text = defaultDayOfWeekDesc
                visibility = View.INVISIBLE
                setTextSize(defaultDayOfWeekSize)
                setTextColor(dayOfWeekColor)
                setCustomTypeface(1)

            }
            smallDayAndWeek.addView(smallDayTv)
            smallDayAndWeek.addView(dayOfWeekTv)
            addView(pointView)
            addView(linearLayout)
            addView(smallDayAndWeek)
            // Assigned inside apply, so containerView refers to the frame being returned.
            containerView = this
        }
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 is 33.0 + 0.5, which truncates to 33.
     */
    private fun dp2px(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 下拉卷动中
     */
    private fun flipY(offset: Float) {
        // offset is the finger's move since the previous event, so each call shifts progress by
        // that share of maxOffset. Dragging up gives a negative offset and raises progress: with
        // maxOffset 200, progress 0.2 and a move of -40 px, progress becomes 0.4. The result is
        // clamped to 0..1.
        val percent = offset / (maxOffset ?: 1f)
        val startP = progress - percent
        setProgressF(if (startP > 1) 1f else if (startP < 0) 0f else startP, true)
    }

    /**
     * 手指离开，开始动画
     */
    private fun dealFlipOver(isCancel: Boolean) {
        // Opens fully when the card is at least halfway open, or when the finger moved up faster
        // than 20 px per 100 ms (a negative y velocity); otherwise it closes. A cancelled gesture
        // always closes. When progress already sits at the target, nothing animates and the state
        // is reported directly.
        if (!isCancel && (progress >= 0.5f || obtainYelocity() <= -FLIP_YELOCITY_IN_100_MILL)) { // 完全打开
            if (progress == 1f) {
                notifyScrollState(true)
            } else {
                val duration = obtainDurationByProgress(progress, 1f)
                startTriangleAnimation(progress, 1.0f, duration)
            }
        } else { //完全关闭
            if (progress == 0f) {
                notifyScrollState(false)
            } else {
                val duration = obtainDurationByProgress(progress, 0f)
                startTriangleAnimation(progress, 0.0f, duration)
            }
        }
    }


    /**
     * Animates progress from start to end with an accelerating curve. Each frame goes through
     * changeProgress, so layout updates are posted. The state is reported when the animated value
     * reaches end, and only when end is 0 or 1. invoke, if given, receives every frame's value.
     */
    private fun startTriangleAnimation(
        start: Float,
        end: Float,
        duration: Long,
        invoke: ((Float) -> Unit)? = null
    ) {
        animator?.cancel()
        (ValueAnimator.ofFloat(start, end).apply {
            animator = this
            this.duration = duration
            interpolator = AccelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                changeProgress(value)
                invoke?.invoke(value)

                if (value == end) {
                    if (value == 1f) {
                        notifyScrollState(true)
                    } else if (value == 0f) {
                        notifyScrollState(false)
                    }
                }
            }
        }).start()
    }

    /**
     * Handles vertical drags before the children see them. Until a drag passes scaledTouchSlop,
     * events go on to the superclass, so taps still reach the page click listeners. Once a gesture
     * counts as a flip, its moves and release are consumed and not passed down, so children never
     * see that release and no click fires. The parent is also asked not to intercept the rest of
     * the gesture.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var handle = false
        if (!showSecondPage) return super.dispatchTouchEvent(ev)
        ev?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastMoveY = -1f
                    flipMoveY = -1f
                    downX = it.x
                    downY = it.y
                    flipSate = -1
                    // Each gesture's velocity starts from this down event only.
                    velocityTracker.clear()
                    velocityTracker.addMovement(it)
                    isFlip = false
                }
                MotionEvent.ACTION_MOVE -> {
                    moveX = it.x
                    moveY = it.y
                    // When the direction turns, the previous y becomes the reference for the slop
                    // test, so a reversed drag must again travel past the slop from the turning
                    // point.
                    if (flipSate == 2) {// 之前向下
                        if (lastMoveY > moveY)
                            flipMoveY = lastMoveY  // 翻转手势上拉
                    }
                    if (flipSate == 1) { // 之前向上
                        if (lastMoveY < moveY)
                            flipMoveY = lastMoveY  // 翻转手势下拉
                    }
                    // Direction comes from downY on the first move and from the previous move
                    // afterwards; a move with no change in y keeps the last direction.
                    flipSate = if (lastMoveY == -1f) {
                        if ((moveY - downY) > 0) 2 else if ((downY - moveY) > 0) 1 else flipSate
                    } else {
                        if ((moveY - lastMoveY) > 0) 2 else if ((lastMoveY - moveY) > 0) 1 else flipSate
                    }

                    if (!isFlip) {
                        isFlip = if (flipMoveY == -1f) (abs(downY - moveY) > scaledTouchSlop) else (abs(
                            flipMoveY - moveY
                        ) > scaledTouchSlop)
                        Log.d(
                            TAG,
                            "dispatchTouchEvent, flipMoveY:$flipMoveY, downY:$downY, " +
                                    " moveY:$moveY, abs(downY - moveY):${abs(downY - moveY)}, " +
                                    "abs(flipMoveY - moveY):${abs(flipMoveY - moveY)}"
                        )
                        if (isFlip)
                            this.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    if (isFlip) {
                        // The delta is taken against the previous move, or against the down point
                        // on the first flip move, so the distance already covered while passing
                        // the slop is applied too.
                        val lMoveY = if (lastMoveY == -1f) downY else lastMoveY
                        handle = true
                        velocityTracker.addMovement(it)
                        flipY(moveY - lMoveY)
                    }
                    lastMoveY = moveY
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    upX = it.x
                    upY = it.y
                    // Only a gesture that became a flip settles the card; a plain tap leaves
                    // progress where it is.
                    if (isFlip) {
                        handle = true
                        dealFlipOver(it.action == MotionEvent.ACTION_CANCEL)
                    }
                    lastMoveY = -1f
                    flipMoveY = -1f
                    isFlip = false
                }
            }
        }
        return if (handle) {
            true
        } else
            super.dispatchTouchEvent(ev)
    }

    /**
     * The result is compared directly with FLIP_YELOCITY_IN_100_MILL. A negative value means the
     * finger was moving up.
     */
    private fun obtainYelocity(): Float {
        velocityTracker.computeCurrentVelocity(100) // 1000ms因为是计算这一秒滑动了多少像素，但是我们比较关注的是0.1的速度，所以这里传了100进去，表示是0.1的速度
        // 控制翻页转换度
        return velocityTracker.yVelocity
    }

    /**
     * Records the settled state and reports it as a JSON object with the single boolean key
     * is_scrolled.
     */
    private fun notifyScrollState(isScrolled: Boolean) {
        currentScrollState = isScrolled
        scrollStateChangeListener?.accept(JSONObject().put(KEY_IS_SCROLLED, isScrolled))
    }

    /**
     * Ends each posted layout pass: it marks the view ready, then brings progress to the requested
     * state without animation.
     */
    private fun doActionWhenAllViewPost() {
        isAllViewPostFlag = true
        // The layout was just set to the closed shape, so an open card is laid out open again.
        if (targetScrollState && progress == 1f) changeViewByProgress(1f)
        else setProgressF(if (targetScrollState) 1f else 0f)
        // 更新view的可见性
        checkViewVisibility()
    }

    /**
     * progress changes at once even when the view update is posted, so later deltas in flipY build
     * on the new value. An equal value returns early without touching the layout.
     */
    private fun setProgressF(num: Float, usePost: Boolean = false) {
        if (num == progress) return
        progress = num
        if (usePost) {
            this.post {
                changeViewByProgress(num)
            }
        } else {
            changeViewByProgress(num)
        }
    }


    /**
     * Scales the full flip time by the distance left: going from 0.75 to 1 takes 400 × 0.25 = 100
     * ms.
     */
    private fun obtainDurationByProgress(start: Float, end: Float): Long {
        return (flipAnimationDuration * abs(start - end)).toLong()
    }

    /**
     * Rounded rectangle fill used as the card background.
     */
    private fun obtainBgDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
        }
    }

    /**
     * setDateInfo also uses this drawable for the divider's colored background.
     */
    private fun obtainPointDrawable(color: Int): GradientDrawable {
        // 创建圆形Drawable
        return GradientDrawable().apply {
            setColor(color)
            shape = GradientDrawable.OVAL // 设置为圆形
            setSize(8, 8) // 设置圆形的大小
            cornerRadius = 8f // 设置四个角的圆角半径，半径为宽度的一半时为圆形
        }
    }

    /**
     * 根据渐变值获取点的大小
     */
    private fun obtainPointSizeByPercent(percent: Float): Int {
        // Interpolates linearly between the pair's sizes. If either end is 0, the fixed pointSize
        // is used instead. The pair is built on the first call and kept, so it reflects the view
        // size and pointSize at that moment.
        val cachePair = pointSizeGradientPair ?: initPointSizeGradientPair()
        pointSizeGradientPair = cachePair
        return cachePair.let { pair ->
            val firstSize =
                if (pair.first == 0 || pair.second == 0) pointSize else pair.first + (pair.second - pair.first) * percent
            firstSize.toInt()
        }
    }

    /**
     * The end size is twice the distance from the dot's inset position to the far corner, so a
     * circle centred on the dot can cover the whole card. Example at density 2: width 400 and
     * height 300 give 368 and 268 px, a distance of about 455, and an end size of 910.
     */
    private fun initPointSizeGradientPair(): Pair<Int, Int> {
        val maxDropWidth =
            width - dp2px(pointMarginStart)
        val maxDropHeight =
            height - dp2px(pointMarginTop)
        val maxBigPointSize = sqrt((maxDropWidth * maxDropWidth + maxDropHeight * maxDropHeight).toDouble())
            .toInt().times(2)
        return Pair(pointSize, maxBigPointSize)
    }

    /**
     * 根据渐变值获取DayOfWeek的字体颜色
     */
    private fun obtainDayOfWeekColorByPercent(percent: Float): Int {
        // Start and end are color resource ids from the bean, -1 when absent. In that case
        // obtainTextColorByPercent returns the plain dayOfWeekColor.
        val startColor = dateLayoutBean?.dayOfWeek?.secondPageStartColor ?: -1
        val endColor = dateLayoutBean?.dayOfWeek?.secondPageEndColor ?: -1
        val gradientPair = dayOfWeekColorGradientPair ?: Pair(startColor, endColor)
        dayOfWeekColorGradientPair = gradientPair
        return obtainTextColorByPercent(
            gradientPair, dayOfWeekColor, percent
        )
    }

    /**
     * 根据渐变值获取Day的字体颜色
     */
    private fun obtainDayTextColorByPercent(percent: Float): Int {
        // Same scheme as the day-of-week gradient, falling back to dayColor.
        val startColor = dateLayoutBean?.day?.secondPageStartColor ?: -1
        val endColor = dateLayoutBean?.day?.secondPageEndColor ?: -1
        val gradientPair = dayColorGradientPair ?: Pair(startColor, endColor)
        dayColorGradientPair = gradientPair
        return obtainTextColorByPercent(gradientPair, dayColor, percent)
    }

    /**
     * 根据渐变值获取节日的字体颜色
     */
    private fun obtainHolidayTextColorByPercent(percent: Float): Int {
        // Same scheme, falling back to holidayColor.
        val startColor = dateLayoutBean?.holiday?.secondPageStartColor ?: -1
        val endColor = dateLayoutBean?.holiday?.secondPageEndColor ?: -1
        val gradientPair = holidayColorPair ?: Pair(startColor, endColor)
        holidayColorPair = gradientPair
        return obtainTextColorByPercent(gradientPair, holidayColor, percent)
    }

    /**
     * 根据渐变值获取more的字体颜色
     */
    private fun obtainMoreTextColorByPercent(percent: Float): Int {
        // Same scheme, falling back to moreColor.
        val startColor = dateLayoutBean?.more?.secondPageStartColor ?: -1
        val endColor = dateLayoutBean?.more?.secondPageEndColor ?: -1
        val gradientPair = moreColorPair ?: Pair(startColor, endColor)
        moreColorPair = gradientPair
        return obtainTextColorByPercent(gradientPair, moreColor, percent)
    }

    /**
     * 根据渐变值获取分割线的颜色
     */
    private fun obtainLineColorByPercent(percent: Float): Int {
        // Same scheme, falling back to lineColor; the result is used as the divider's background
        // color.
        val startColor = dateLayoutBean?.line?.secondPageStartColor ?: -1
        val endColor = dateLayoutBean?.line?.secondPageEndColor ?: -1
        val gradientPair = lineColorPair ?: Pair(startColor, endColor)
        lineColorPair = gradientPair
        return obtainTextColorByPercent(gradientPair, lineColor, percent)
    }

    /**
     * 根据渐变值获取Day的左右偏移值
     */
    private fun obtainDayMarginStartByPercent(percent: Float): Float {
        // The left margin grows linearly: with dayMaxOffsetX at -156, the day sits 78 px to the
        // left at 0.5.
        return dayMaxOffsetX.times(percent)
    }

    /**
     * 根据渐变值获取Day的上下偏移值
     */
    private fun obtainDayMarginBottomByPercent(percent: Float): Float {
        // 这里逆向操作
        return dayMinOffsetY + (dayMaxOffsetY - dayMinOffsetY)
            .times(1 - percent)
    }

    /**
     * 根据渐变值获取文字的字体大小
     */
    private fun obtainTextSizeByPercent(percent: Float): Float {
        // Sizes are pixels from the bean. Both must be positive to interpolate: 300 and 60 at 0.5
        // give 180 px; otherwise daySize is returned as is.
        val daySize = dateLayoutBean?.day?.size ?: -1
        val daySmallSize = dateLayoutBean?.daySmall?.size ?: -1
        return if (daySize > 0 && daySmallSize > 0)
            daySize + (daySmallSize - daySize) * percent
        else daySize.toFloat()
    }

    /**
     * 根据渐变值获取文字的字体颜色
     */
    private fun obtainTextColorByPercent(
        gradientPair: Pair<Int, Int>, initColor: Int, percent: Float
    ): Int {
        // The pair holds color resource ids. A -1 at either end, or any failure while resolving
        // the ids, returns initColor.
        return try {
            if (gradientPair.first != -1 && gradientPair.second != -1) getColorBetween(
                context.getColor(gradientPair.first), context.getColor(gradientPair.second), percent

            ) else initColor
        } catch (e: Throwable) {
            initColor
        }
    }

    /**
     * Scales a 5 px margin with the view height: a 332 px view gives 332 / 166 × 5 = 10 px.
     */
    private fun obtainDayMarginBottomWhenHasWeekByHeight(): Float {
        // 高度是166dp 则 5dp
        return height / DEFAULT_DATE_VIEW_HEIGHT * DEFAULT_DAY_MARGIN_BOTTOM_WHEN_HAS_WEEK
    }

    /**
     * Blends each ARGB channel linearly and truncates the result; fractions outside 0..1 return
     * the end colors. Example: opaque black to white at 0.5 gives 127 per color channel,
     * 0xFF7F7F7F.
     */
    fun getColorBetween(colorStart: Int, colorEnd: Int, fraction: Float): Int {
        if (fraction <= 0) return colorStart
        if (fraction >= 1) return colorEnd
        if (colorStart == colorEnd) return colorStart
        val fAlpha = Color.alpha(colorStart)
        val fRed = Color.red(colorStart)
        val fGreen = Color.green(colorStart)
        val fBlue = Color.blue(colorStart)
        val eAlpha = Color.alpha(colorEnd)
        val eRed = Color.red(colorEnd)
        val eGreen = Color.green(colorEnd)
        val eBlue = Color.blue(colorEnd)
        val cA = (fAlpha + fraction * (eAlpha - fAlpha)).toInt()
        val cR = (fRed + fraction * (eRed - fRed)).toInt()
        val cG = (fGreen + fraction * (eGreen - fGreen)).toInt()
        val cB = (fBlue + fraction * (eBlue - fBlue)).toInt()
        return Color.argb(cA, cR, cG, cB)
    }

    /**
     * Runs inside the posted block of onSizeChanged, when children already have sizes. It computes
     * the pixel geometry the progress methods rely on, then hands over to doActionWhenAllViewPost.
     */
    private fun refreshParamsInfo() {
        val showSecondPage = dateLayoutBean?.params?.isShowSecondPage ?: false
        val showDayOfWeek = dateLayoutBean?.params?.isShowDayOfWeek ?: false
        val isRtl = AppIntents.isRtl(context)
        Log.d(
            TAG,
            "refreshParamsInfo showSecondPage:$showSecondPage" +
                    ", secondPageLL.visibility:${secondPageLL.visibility}" +
                    ", pointView.visibility:${pointView.visibility}" +
                    ",holidayTv.visibility:${holidayTv.visibility}" +
                    ", moreTv.visibility:${moreTv.visibility}" +
                    ",dayOfWeekTv.left:${dayOfWeekTv.left}" +
                    ", widgetId:$widgetId"
        )
        // With a day of week the day sits a scaled distance above the bottom; without one it is
        // centred vertically. For example, a 332 px view and a 152 px tall day give 90 px.
        dayMarginBottom = if (showDayOfWeek) {
            obtainDayMarginBottomWhenHasWeekByHeight().toInt()
        } else {
            (height - dayTv.height) / 2
        }

        dayMaxOffsetY = dayMarginBottom
        // At progress 1 this bottom margin centres the day within the small row's height.
        dayMinOffsetY = (smallDayAndWeek.height - smallDayTv.height) / 2
        val layoutParamsDay = dayTv.layoutParams as FrameLayout.LayoutParams
        layoutParamsDay.setMargins(0, 0, 0, dayMarginBottom)
        // dayTv is centred horizontally, and in a FrameLayout a left margin shifts a centred child
        // by its full amount. dayMaxOffsetX is therefore the horizontal distance from the day's
        // centre to its target.
        val dayCenterX = dayTv.left + (dayTv.right - dayTv.left) / 2
        dayMaxOffsetX = if (showDayOfWeek) {
            (if (isRtl)
                smallDayAndWeek.left + smallDayTv.width / 2 - dayCenterX - dp2px(5)
            else
                dp2px(12) + smallDayAndWeek.width - smallDayTv.width / 2 - dayCenterX + dp2px(5)
                    )
        } else {
            (if (isRtl) {
                smallDayAndWeek.left + smallDayTv.width / 2 - dayCenterX + dayOfWeekTv.width
            } else {
                // Example: dayCenterX 200, 12 dp = 24 px and a 40 px small day give 24 + 20 - 200
                // = -156. The day moves 156 px left, so its centre lands on the small day's
                // centre.
                dp2px(12) + smallDayTv.width / 2 - dayCenterX
            })
        }

        val pStart = dp2px(pointMarginStart)
        val pTop = dp2px(pointMarginTop)
        // With Gravity.CENTER, a left margin moves the dot right and a bottom margin moves it up.
        // The dot's outer edges end up about pStart from the side and pTop from the top; in RTL
        // the right margin moves it left instead. Example: width 400, a 16 px dot and pStart 32
        // give 192 - 32 = 160.
        val marginEnd = (width - pointView.width) / 2 - pStart
        val marginBottom = (height - pointView.height) / 2 - pTop
        Log.d(
            TAG, "viewPoint.post  width:$width" +
                    ", height:$height" +
                    ", marginEnd:$marginEnd" +
                    "， marginBottom：${marginBottom}" +
                    ", widgetId:$widgetId"
        )

        // From here on the dot is sized pointSize, not the 8 dp it started with.
        val layoutCenter = FrameLayout.LayoutParams(pointSize, pointSize, Gravity.CENTER)
        if (isRtl) {
            layoutCenter.setMargins(0, 0, marginEnd, marginBottom)
        } else {
            layoutCenter.setMargins(marginEnd, 0, 0, marginBottom)
        }
        pointView.layoutParams = layoutCenter

        // Must come last, so the progress applied there uses the offsets just computed.
        doActionWhenAllViewPost()
    }

    /**
     * Geometry is recomputed in a post so it runs after this layout pass has given the children
     * their sizes. setDateInfo also calls this with unchanged sizes to redo the same steps for a
     * new bean.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post {
            val showSecondPage = dateLayoutBean?.params?.isShowSecondPage ?: false
            // containerView 大小重新设置
            containerView.layoutParams = AbsListView.LayoutParams(width, height)
            onePage.layoutParams = LinearLayout.LayoutParams(width, height)
            // Example: height 332 and a small row ending at 60 give 272. At progress 1 the front
            // page is then exactly as tall as the small row's bottom.
            maxOffset = 1.times(height - smallDayAndWeek.bottom).toFloat()
            Log.d(
                TAG, "day.post  width:$width" +
                        ", height:$height" +
                        ", day.height:${dayTv.height}" +
                        "， dayMaxOffsetY：${dayMaxOffsetY}" +
                        ", smallDayAndWeek.bottom:${smallDayAndWeek.bottom}" +
                        ",maxOffset:$maxOffset" +
                        ", widgetId:$widgetId"
            )
            // The back page is as tall as the front page can shrink, so the column fills the card
            // at every progress value. A height of 0 hides it when the bean has no second page.
            secondPageLL.layoutParams = LinearLayout.LayoutParams(
                width,
                if (showSecondPage) (maxOffset ?: 0f).toInt() else 0
            )
            refreshParamsInfo()
        }
    }

    /**
     * Parses the JSON into a DateLayoutBean through a Gson instance created by reflection, then
     * copies its values onto the views. Colors and sizes of -1, a descId of 0 and an empty desc
     * keep the current value. A parse failure is logged and leaves a null bean, so no section runs
     * and the layout helpers fall back to the plain defaults.
     */
    fun setDateInfo(dateLayoutJson: String) {
        val currentWidgetId = widgetId;
        val old = currentScrollState
        Log.d(
            TAG,
            "view:$this, setDateInfo, dateLayoutJson:$dateLayoutJson" +
                    ", widgetId:$currentWidgetId" +
                    ", currentScrollState:$old"
        )
        if (this.dateLayoutJson == dateLayoutJson) return
        // Stored before parsing, so a string that failed to parse is not retried when the same
        // string arrives again.
        this.dateLayoutJson = dateLayoutJson
        val result = runCatching {
            val clazz = ReflectUtils.forName("com.google.gson.Gson")
            val gson = clazz.getConstructor().newInstance()
            clazz.getMethod(
                "fromJson", String::class.java, Class::class.java
            ).invoke(gson, dateLayoutJson, DateLayoutBean::class.java) as DateLayoutBean
        }
        result.exceptionOrNull()?.let { e ->
            Log.d(
                TAG, "setDateInfo，stackTrace:${e.stackTrace}," +
                        " cause:${e.cause},message:${e.message}" +
                        ", widgetId:${widgetId}"
            )
        }
        val dateLayoutBean: DateLayoutBean? = result.getOrNull()

        dateLayoutBean?.params?.let {
            // 修改背景色和圆角
            val bgColor = it.bgColor.takeIf { id -> id != -1 }?.let { id ->
                context.getColor(id)
            }
            val bgRadius = it.bgCornerRadius
            bgColor?.let { color ->
                containerView.background = obtainBgDrawable(color, bgRadius.toFloat())
            }
            showSecondPage = it.isShowSecondPage
            hasPointAnimation = it.hasPointAnimation
            // 修改可访问性
            it.dateDesc.takeIf { desc -> desc.length > 0 }?.let { desc ->
                onePage.contentDescription = desc
            }
            Log.d(
                TAG, "setDateInfo，params, showSecondPage:${it.isShowSecondPage}" +
                        ", hasPointAnimation:${it.hasPointAnimation}" +
                        ", widgetId:${widgetId}"
            )
        }

        dateLayoutBean?.point?.let {
            // 修改小点的颜色和大小
            it.color.takeIf { id -> id != -1 }?.let { id ->
                context.getColor(id)
            }?.let { color ->
                pointView.background = obtainPointDrawable(color)
                pointColor = color
            }
            it.size.takeIf { size -> size != -1 }?.let { size ->
                pointSize = dp2px(size)
            }
        }
        dateLayoutBean?.day?.let {
            // 修改Day的字体颜色和大小
            if (!currentScrollState) {
                it.color.takeIf { id -> id != -1 }?.let { id ->
                    context.getColor(id)
                }?.let { color ->
                    dayTv.setTextColor(color)
                    dayColor = color
                }
            } else {
                dayTv.setTextColor(obtainDayTextColorByPercent(1f))
            }

            // While open, the size is left to the progress-driven size from
            // obtainTextSizeByPercent.
            it.size.takeIf { size -> size != -1 }?.let { size: Int ->
                if (!currentScrollState) {
                    dayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
                }
            }
            it.desc.takeIf { desc -> desc.length > 0 }?.let { desc ->
                dayTv.text = desc
            }

        }
        dateLayoutBean?.dayOfWeek?.let {
            // 修改DayOfWeek的字体颜色和大小
            if (!currentScrollState) {
                it.color.takeIf { id -> id != -1 }?.let { id ->
                    context.getColor(id)
                }?.let { color ->
                    dayOfWeekTv.setTextColor(color)
                    dayOfWeekColor = color
                }
            } else {
                dayOfWeekTv.setTextColor(obtainDayOfWeekColorByPercent(1f))
            }

            it.size.takeIf { size -> size != -1 }?.let { size: Int ->
                dayOfWeekTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }
            // The day-of-week text comes from a string resource id; 0 means none.
            it.descId.takeIf { id -> id != 0 }?.let { id: Int ->
                dayOfWeekTv.text = context.getString(id)
            }
        }
        dateLayoutBean?.holiday?.let {
            // 修改节日的字体颜色和大小
            if (!currentScrollState) {
                it.color.takeIf { id -> id != -1 }?.let { id ->
                    context.getColor(id)
                }?.let { color ->
                    holidayTv.setTextColor(color)
                    holidayColor = color
                }
            } else {
                holidayTv.setTextColor(obtainHolidayTextColorByPercent(1f))
            }

            it.size.takeIf { size -> size != -1 }?.let { size: Int ->
                holidayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }
            it.desc.takeIf { desc -> desc.length > 0 }?.let { desc ->
                holidayTv.text = desc
            }
        }
        dateLayoutBean?.line?.let {
            // 修改分割线的颜色
            if (!currentScrollState) {
                it.color.takeIf { id -> id != -1 }?.let { id ->
                    context.getColor(id)
                }?.let { color ->
                    lineView.background = obtainPointDrawable(color)
                    lineColor = color
                }
            } else {
                lineView.setBackgroundColor(obtainLineColorByPercent(1f))
            }
        }
        dateLayoutBean?.more?.let {
            // 修改more的字体颜色和大小
            if (!currentScrollState) {
                it.color.takeIf { id -> id != -1 }?.let { id ->
                    context.getColor(id)
                }?.let { color ->
                    moreTv.setTextColor(color)
                    moreColor = color
                }
            } else {
                moreTv.setTextColor(obtainMoreTextColorByPercent(1f))
            }

            it.size.takeIf { size -> size != -1 }?.let { size: Int ->
                moreTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }
            it.desc.takeIf { desc -> desc.length > 0 }?.let { desc ->
                moreTv.text = desc
            }
        }
        // The small day gets the same color and size in both states.
        dateLayoutBean?.daySmall?.let {
            // 修改小号Day的字体颜色和大小
            it.color.takeIf { id -> id != -1 }?.let { id ->
                context.getColor(id)
            }?.let { color ->
                smallDayTv.setTextColor(color)
                daySmallColor = color
            }
            it.size.takeIf { size -> size != -1 }?.let { size: Int ->
                smallDayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }
            it.desc.takeIf { desc -> desc.length > 0 }?.let { desc ->
                smallDayTv.text = desc
            }
        }
        // The field is assigned after all the sections above, so the gradient helpers called there
        // read the previous bean unless their pair was already cached.
        this.dateLayoutBean = dateLayoutBean
        // After the first layout pass the visibility and the second page's height follow the new
        // bean, as they do after a resize.
        if (isAllViewPostFlag) onSizeChanged(width, height, width, height)
        Log.d(TAG, "setDateInfo，over, widgetId:${widgetId}")
    }

    /**
     * The listener runs with null on taps of the front page.
     */
    fun setDateClickListener(listener: Consumer<JSONObject?>) {
        this.dateClickListener = listener
    }

    /**
     * Runs with null on taps of the back page, the holiday line or the divider.
     */
    fun setHolidayClickListener(listener: Consumer<JSONObject?>) {
        this.holidayClickListener = listener
    }

    /**
     * Runs with null on taps of the more line or the filler below it.
     */
    fun setMoreClickListener(listener: Consumer<JSONObject?>) {
        this.moreClickListener = listener
    }

    /**
     * Jumps straight to 0 or 1, without animation and without calling the scroll listener. Before
     * the first layout, the request waits for doActionWhenAllViewPost.
     */
    fun setScrollState(isScrolled: Boolean) {
        this.targetScrollState = isScrolled
        Log.d(TAG, "setScrollState, isScrolled :$isScrolled , widgetId:$widgetId")
        if (isAllViewPostFlag) {
            setProgressF(if (isScrolled) 1f else 0f)
        }
    }

    fun setWidgetId(widgetId: String) {
        this.widgetId = widgetId
    }

    /**
     * Called with a JSON object holding is_scrolled whenever a flip settles at 0 or 1.
     */
    fun setScrollStateChangeListener(listener: Consumer<JSONObject?>) {
        this.scrollStateChangeListener = listener
    }

    companion object {
        const val TAG = "DateView"

        /**
         * Reference height for DEFAULT_DAY_MARGIN_BOTTOM_WHEN_HAS_WEEK; the margin scales with the
         * view height over this value.
         */
        const val DEFAULT_DATE_VIEW_HEIGHT = 166f

        const val DEFAULT_DAY_MARGIN_BOTTOM_WHEN_HAS_WEEK = 5f
        const val DEFAULT_SMALL_DAY_AND_WEEK_MARGIN_END = 12 // dp

        /**
         * Upward speed in pixels per 100 ms that opens the card on release even below half
         * progress.
         */
        const val FLIP_YELOCITY_IN_100_MILL = 20

        /**
         * Used directly as pixels for the dot when the bean gives no size.
         */
        const val DEFAULT_POINT_SIZE = 8
        const val DEFAULT_POINT_MARGIN_START = 16 // dp
        const val DEFAULT_POINT_MARGIN_TOP = 16 // dp

        const val DEFAULT_DAY_OF_WEEK_TEXT_SIZE = 20f // sp
        const val DEFAULT_DAY_TEXT_SIZE = 128f // sp
        const val DEFAULT_DAY_TEXT_SMALL_SIZE = 20f // sp
        const val DEFAULT_HOLIDAY_TEXT_SIZE = 20f // sp
        const val DEFAULT_MORE_TEXT_SIZE = 14f // sp
        const val DEFAULT_POINT_COLOR_STR = "#D71921" // 小圆点默认颜色
        const val DEFAULT_DAY_OF_WEEK_COLOR_STR = "#D71921" // 星期默认字号颜色
        const val DEFAULT_DAY_COLOR_STR = "#ffffff" // 日期默认字号颜色
        const val DEFAULT_DAY_SMALL_COLOR_STR = "#1B1B1D" // 卡片另一面上的日期默认字号颜色
        const val DEFAULT_HOLIDAY_COLOR_STR = "#1B1B1D" // 卡片另一面上的节日默认字号颜色
        const val DEFAULT_MORE_COLOR_STR = "#1B1B1D" // 卡片另一面上的更多行程默认字号颜色
        const val DEFAULT_LINE_COLOR_STR = "#E2E2E9" // 卡片另一面上的分割线默认颜色
        const val DEFAULT_DAY_OF_WEEK_TEXT_DESC = "" // 星期默认内容
        const val DEFAULT_DAY_TEXT_DESC = "" // 日期默认内容
        const val DEFAULT_HOLIDAY_TEXT_DESC = "" // 节日默认的
        const val DEFAULT_MORE_TEXT_DESC = "" // 更多行程默认的

        /**
         * Key of the boolean in the JSON sent to the scroll-state listener.
         */
        const val KEY_IS_SCROLLED = "is_scrolled"

        /**
         * Time for a full 0 to 1 flip; shorter flips scale it down in proportion.
         */
        const val DEFAULT_FLIP_ANIMATION_DURATION = 400L
    }
}
