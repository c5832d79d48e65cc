/*
 * Draws a horizontal row of vertical rounded bars centred in the view. Each bar is a track rect,
 * optionally overlaid by a vertically centred progress rect whose height follows that bar's
 * progress value. calculationLineData turns the view size, spacing and per-index offsets into
 * lineDataList, and onDraw only paints that list, so every setter that changes geometry or state
 * rebuilds it. lineState switches between a ready animation (272), normal progress drawing (273)
 * and a completed look (274). readyAnimator feeds an overall fraction into the ready shapes,
 * lineAnimator feeds one bar's progress, and callers get a Consumer callback when either ends.
 */
package com.taltato.hearthstone.news.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import androidx.annotation.ColorInt
import androidx.annotation.IntDef
import androidx.annotation.Keep
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnStart
import androidx.core.graphics.ColorUtils
import java.util.function.Consumer
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import org.json.JSONObject

@Keep
class LinesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * 加载动画的动画类型
     *      1.缩小动画
     *      2.波浪线动画
     */
    @IntDef(value = [ReadyAnimation.TYPE_SCALE, ReadyAnimation.TYPE_WAVE])
    @Retention(AnnotationRetention.SOURCE)
    annotation class ReadyAnimation {
        companion object {
            const val TYPE_SCALE = 0x110
            const val TYPE_WAVE = 0x111
        }
    }

    /**
     * color is the ready bar colour, and alphaStart and alphaEnd are opacities as fractions of
     * 255. Below waveAlphaProportion a bar's alpha ramps from alphaStart to alphaEnd; in the wave
     * mode the bar also stays a dot while its corner radius grows.
     */
    data class WaveLineColorConfig(
        var color: Int,
        val alphaStart: Float = 0.2F,
        val alphaEnd: Float = 1.0F,
        var waveAlphaProportion: Float = 0.2F,
    )

    /**
     * Drives one bar's progress in the normal state; it is cancelled and replaced on every
     * doLineAnimation call.
     */
    private var lineAnimator: ValueAnimator? = null
    /**
     * Drives the overall ready fraction that updateLineView stores in trackHProgress.
     */
    private var readyAnimator: ValueAnimator? = null

    /**
     * Called with null when lineAnimator ends. Android also calls onAnimationEnd after cancel, so
     * it fires on cancellation too.
     */
    private var lineAnimationListener: Consumer<JSONObject?>? = null
    private var readyAnimationListener: Consumer<JSONObject?>? = null
    /**
     * When null, ready bars are drawn with trackPaint instead of a configured colour.
     */
    private var waveLineColorConfig: WaveLineColorConfig? = null
    // 线条个数
    private var lineCount: Int = 8
    // 单线条宽度(px)
    private var lineWidth: Int = 6

    companion object {
        private const val TAG = "LinesView"
        private const val DEFAULT_LINE_COUNT: Int = 8
        private const val DEFAULT_LINE_WIDTH: Int = 6
        private const val DEFAULT_LINE_HEIGHT: Int = 4
        private const val DEFAULT_LINE_HORIZONTAL_SPACE: Int = 6
        private const val DEFAULT_LINE_VERTICAL_SPACE: Int = 4
        private const val DEFAULT_LINE_RADIUS: Int = 15
        private const val DEFAULT_TRACK_COLOR: Int = Color.GRAY
        private const val DEFAULT_PROGRESS_COLOR: Int = Color.RED
        private const val DEFAULT_WAVE_ALPHA_PROPORTION: Float = 0.2F
    }

    // 每条线条之间水平方向的间隔(px)
    private var lineHorizontalSpace: Int = 6
    // 每条线条之间斜率方向的间隔(px)
    private var lineVerticalSpace: Int = 4
    // 每条线条的圆角属性(px)
    private var lineRadius: Int = 15
    // 每条线条未播放时的背景色
    private var trackColor: Int = Color.GRAY
    // 每条线条播放时（正在播放和已播放）的背景色
    private var progressColor: Int = Color.RED

    /**
     * Both are replaced in init. Progress rects use playColor while playing and pauseColor when
     * paused.
     */
    private var pauseColor: Int = Color.WHITE
    private var playColor: Int = Color.WHITE

    /**
     * progress is the fraction of the track height covered by the centred progress rect. At 1 it
     * fills the track, at 0 it is a zero-height rect at the centre, and a negative value draws no
     * progress rect. A color of -1 equals Color.WHITE.
     */
    data class LineProgress(
        var progress: Float,
        var color: Int,
    )

    // 每条线条播放进度(注意是封闭区间)
    private val lineProgressMap = HashMap<Int, LineProgress>()

    /**
     * rect and radius go straight to drawRoundRect. secondLine, if any, is drawn on top with its
     * own paint, which is how a track carries its progress rect.
     */
    data class LineData(
        val index: Int,
        val rect: RectF,
        val radius: Float,
        val paint: Paint?,
        var secondLine: LineData? = null,
    )

    // 用来绘制所有显示（总共lineCount＞有效显示line＞）
    private var lineDataList: ArrayList<LineData>? = null

    /**
     * Fraction of the ready animation, from 0 to 1; it is kept at 1 outside state 272.
     */
    private var trackHProgress: Float = 1F

    // 每条线条的状态（272：ready，273：正常，274：完成）
    private var lineState: Int = 273

    /**
     * Extra pixels added to the top and bottom inset of the bar at a given index; missing keys
     * count as 0. Insets accumulate outward from the centre, because each neighbour rect is built
     * from the previous one.
     */
    private val diffVMap = HashMap<Int, Int>()

    // ready动画
    private var readyAnimation: Int = ReadyAnimation.TYPE_WAVE
    /**
     * Copied from the active WaveLineColorConfig, or 0.2 when there is none.
     */
    private var waveAlphaProportion = 0.2F

    /**
     * Shared by every track rect and used as the ready paint when no colour config is set, so a
     * change to it affects all of them.
     */
    private var trackPaint: Paint? = Paint()

    /**
     * Uses a dark neutral system colour in light mode and a light one in night mode for
     * pauseColor. The track uses the same colour at alpha 51 of 255, about 20 percent.
     */
    init {
        var instancePauseColor = android.R.color.system_neutral1_900
        if (context.resources.configuration.isNightModeActive) {
            instancePauseColor = android.R.color.system_neutral1_50
        }
        trackPaint?.color =
            ColorUtils.setAlphaComponent(context.resources.getColor(instancePauseColor, null), 51)
        pauseColor = context.resources.getColor(instancePauseColor, null)
        playColor = Color.parseColor("#D71921")
        Log.d(TAG, "pauseColor:${pauseColor}, playColor:${playColor}")

        //屏幕密度
        lineWidth = dp2px(lineWidth)
        // Like lineWidth just above, these starting values are treated as dp and converted once;
        // with density 3, 6 dp becomes 18 px. Values passed later to setLineViewConfig are stored
        // as pixels without conversion.
        lineHorizontalSpace = dp2px(lineHorizontalSpace)
        lineVerticalSpace = dp2px(lineVerticalSpace)
        lineRadius = dp2px(lineRadius)
        Log.d(
            TAG,
            "lineWidth:${lineWidth}, lineHorizontalSpace:${lineHorizontalSpace}, lineVerticalSpace:${lineVerticalSpace}"
        )
    }

    /**
     * 设置每条线条状态不同时绘制的模式
     * @param state 272：ready，274：完成，其它：正常
     */
    fun setLineState(
        state: Int
    ) {
        // Each branch only sets fields; the rebuild after the when turns them into new rects.
        when (state) {
            272 -> {
                trackHProgress = 0F
                lineState = 272
            }
            // Clearing the map makes calculationLineData refill it with lineCount entries at
            // progress 0. obtainProgressLineDataByIndex returns null in this state, so bars show
            // only their tracks.
            274 -> {
                trackHProgress = 1F
                lineProgressMap.clear()
                lineState = 274
            }
            else -> {
                trackHProgress = 1F
                lineState = 273
            }
        }
        // A rebuild is needed because addLineByIndex chooses ready or normal shapes from
        // lineState.
        calculationLineData()
    }

    /**
     * 计算每条线条的绘制数据
     */
    private fun calculationLineData() {
        // An empty map is refilled with lineCount entries at progress 0 and colour -1. From then
        // on the map size defines lineCount, so updateAllProgressLine can change the number of
        // bars.
        if (lineProgressMap.isEmpty()) {
            (0 until lineCount).forEach {
                lineProgressMap[it] = LineProgress(0f, -1)
            }
        }
        lineCount = lineProgressMap.size
        val paddingHorizontal = paddingStart + paddingEnd
        // 可绘制宽度
        val drawableWidth = width - paddingHorizontal
        //每个 lineWidth + lineHorizontalSpace 的实际占用宽度
        val itemUsedWidth = lineWidth + lineHorizontalSpace
        // Every bar except the last needs a trailing space, so one more bar fits when the leftover
        // width is at least lineWidth. Example: drawable width 100, lineWidth 6 and space 6 give
        // 100 / 12 = 8 with 4 left, so 8 bars, then capped at lineCount. A width of 0 before
        // layout gives 0 bars and an empty list.
        val canDrawLineCount = let {
            val addCount = if (drawableWidth % itemUsedWidth >= lineWidth * 1F) 1 else 0
            val maxCount = drawableWidth / itemUsedWidth + addCount
            maxCount.coerceAtMost(lineCount)
        }
        // An odd count centres the middle bar on centerX. An even count places the two middle bars
        // half a space either side of it.
        val isOddCnt = (canDrawLineCount % 2) == 1
        lineDataList = ArrayList<LineData>(canDrawLineCount)
        // 基点
        val centerX = width / 2
        // 计算所有可显示的线条最开始绘制的rect（注意是最接近中心位置的两跳线条）
        if (isOddCnt) {
            // 中心点刚好为单数条线的中心
            val baseIndex = canDrawLineCount / 2
            // Bars are built outward from the centre, and each neighbour rect is derived from the
            // rect next to it.
            val baseLineLeft = (centerX.toFloat() - lineWidth / 2) * 1F
            // The base bar is inset only by its own diffVMap offset; lineVerticalSpace is added
            // first to its neighbours.
            val baseLineTop = paddingTop * 1F + getLineVOffsetByIndex(baseIndex)
            val baseLineBottom =
                (height - paddingBottom - getLineVOffsetByIndex(baseIndex)) * 1F
            val baseLineRect =
                RectF(baseLineLeft, baseLineTop, baseLineLeft + lineWidth, baseLineBottom)
            // The list holds the centre bar, then the bars to its left, then the right bars from
            // the outer end inward.
            addLineByIndex(0, canDrawLineCount - 1, baseIndex, baseLineRect)
            addLeftLineByIndex(
                0, canDrawLineCount - 1,
                baseIndex - 1,
                obtainLeftLineRect(baseIndex - 1, baseLineRect)
            )
            addRightLineByIndex(
                0, canDrawLineCount - 1,
                baseIndex + 1,
                obtainRightLineRect(baseIndex + 1, baseLineRect)
            )
        } else {
            // 中心点刚好为双数条线的中心
            val baseRightIndex = canDrawLineCount / 2
            val baseLeftIndex = baseRightIndex - 1
            // lineHorizontalSpace / 2 is integer division. An odd space therefore makes the gap
            // between the middle pair one pixel narrower than the other gaps.
            val baseLeftLineLeft =
                (centerX.toFloat() - lineHorizontalSpace / 2 - lineWidth) * 1F
            val baseLeftLineTop =
                paddingTop.toFloat() + getLineVOffsetByIndex(baseLeftIndex)
            val baseLeftLineBottom =
                (height - paddingBottom - getLineVOffsetByIndex(baseLeftIndex)).toFloat()
            val baseRightLineLeft = centerX.toFloat() + lineHorizontalSpace / 2
            val baseRightLineRight = baseRightLineLeft + lineWidth
            val baseRightLineTop =
                paddingTop.toFloat() + getLineVOffsetByIndex(baseRightIndex)
            val baseRightLineBottom =
                (height - paddingBottom - getLineVOffsetByIndex(baseRightIndex)).toFloat()
            val leftRect = RectF(
                baseLeftLineLeft,
                baseLeftLineTop,
                baseLeftLineLeft + lineWidth * 1F,
                baseLeftLineBottom
            )
            val rightRect = RectF(
                baseRightLineLeft,
                baseRightLineTop,
                baseRightLineRight,
                baseRightLineBottom
            )
            addLeftLineByIndex(
                0, canDrawLineCount - 1,
                baseLeftIndex,
                leftRect
            )
            // The index bounds stop each recursive walk once it leaves the drawable range.
            addRightLineByIndex(
                baseRightIndex, canDrawLineCount - 1,
                baseRightIndex,
                rightRect
            )
        }
    }

    /**
     * 倒序根据index添加线条
     */
    private fun addLeftLineByIndex(startIndex: Int, endIndex: Int, index: Int, rect: RectF) {
        // The recursion ends when the index drops below startIndex, so the walk stops after index
        // 0.
        if (index < startIndex || index > endIndex) return

        addLineByIndex(startIndex, endIndex, index, rect)
        val nextIndex = index - 1
        addLeftLineByIndex(
            startIndex, endIndex, nextIndex,
            obtainLeftLineRect(nextIndex, rect)
        )
    }

    /**
     * 根据index 添加线条
     */
    private fun addLineByIndex(startIndex: Int, endIndex: Int, index: Int, rect: RectF) {
        // Only state 272 draws the animated ready shapes. States 273 and 274 both use the track
        // plus an optional progress rect.
        when (lineState) {
            272 -> {
                addReadyLineByIndex(startIndex, endIndex, index, trackHProgress, rect)
            }
            else -> {
                addNormalLineByIndex(startIndex, endIndex, index, rect)
            }
        }
    }

    // 加载指定line
    private fun addNormalLineByIndex(startIndex: Int, endIndex: Int, index: Int, rect: RectF) {
        if (index < startIndex || index > endIndex) return
        // The progress rect shares the track's bounds and radius and is stored as the track's
        // secondLine.
        val radius = obtainRadius()
        lineDataList?.add(
            LineData(
                index = index,
                rect = rect,
                radius = radius,
                paint = obtainTrackPaint(),
                secondLine = obtainProgressLineDataByIndex(
                    index = index,
                    rect = rect,
                    radius = radius,
                    paint = obtainProgressPaintByIndex(index)
                )
            )
        )
    }

    /**
     * reday线条
     *@param progress 动画进度
     *@param rect 默认线条
     */
    private fun addReadyLineByIndex(
        startIndex: Int,
        endIndex: Int,
        index: Int,
        progress: Float,
        rect: RectF
    ) {
        // readyAnimation is initialised to TYPE_WAVE, which selects the wave builder.
        if (index < startIndex || index > endIndex) return

        lineDataList?.add(
            // 这里的rect也在实时变化 和normal不一样
            if (readyAnimation == ReadyAnimation.TYPE_SCALE)
                createReadyLineDataWithScale(index, progress, rect)
            else
                createReadyLineDataWithWave(index, progress, rect)
        )
    }

    /**
     * 生成ready动画的Scale线条数据
     */
    private fun createReadyLineDataWithScale(index: Int, progress: Float, rect: RectF): LineData {
        // Every bar shrinks toward its vertical centre by the same overall progress. Example: a
        // 100 px tall rect at progress 0.5 is inset 25 px top and bottom, leaving 50 px.
        val rectHM = (rect.bottom - rect.top) / 2
        val rectWidth = rect.right - rect.left
        val rectR = RectF()
        rectR.left = rect.left
        rectR.right = rect.right
        rectR.top = rect.top + (rectHM * (1 - progress))
        rectR.bottom = rect.bottom - (rectHM * (1 - progress))
        // Once the height would be at most the bar width, the rect is held at a width-sized square
        // centred on the bar, so progress 0 shows a dot rather than nothing.
        if (abs(rectR.bottom - rectR.top) <= rectWidth) {
            rectR.top = rect.top + rectHM - (rectWidth / 2)
            rectR.bottom = rect.bottom - rectHM + (rectWidth / 2)
        }
        return LineData(
            index = index,
            rect = rectR,
            radius = obtainRadius(),
            paint = obtainWavePaint(progress),
        )
    }


    /**
     * 生成ready动画的波浪线线条数据
     * @param progress 比例值
     * @param index lineDataList起始角标
     * @param rect 默认的填充Rect（LineData非最终rect）
     */
    private fun createReadyLineDataWithWave(index: Int, progress: Float, rect: RectF): LineData {
        // Splits the overall progress into lineCount equal slices, one per index. Example:
        // lineCount 8 and progress 0.3 give a slice of 0.125 and progressIndex 2. Bar 2 gets (0.3
        // - 0.25) * 8 = 0.4, bars 0 and 1 get 1, and bars 3 and up get 0.
        val perLineProgress = (1F / lineCount)
        val progressIndex = (progress / perLineProgress).toInt()

        val itemProgress: Float = when {
            progressIndex < index -> 0F
            progressIndex == index -> (progress - perLineProgress * index) * (lineCount * 1F)
            else -> 1F
        }

        val rectHM = (rect.bottom - rect.top) / 2
        val rectHMW = (rect.right - rect.left) / 2
        val rectWidth = rect.right - rect.left
        val rectR = RectF()
        // Up to waveAlphaProportion the bar is a width-sized square at its centre. Above it,
        // height = width + (full height - width) * itemProgress, which reaches the full rect at 1.
        if (itemProgress <= waveAlphaProportion) {
            rectR.left = rect.left
            rectR.right = rect.right
            rectR.top = rect.top + rectHM - (rectWidth / 2)
            rectR.bottom = rect.bottom - rectHM + (rectWidth / 2)
        } else {
            rectR.left = rect.left
            rectR.right = rect.right
            rectR.top = rect.top + ((rectHM - rectHMW) * (1 - itemProgress))
            rectR.bottom = rect.bottom - ((rectHM - rectHMW) * (1 - itemProgress))
        }
        // The corner radius ramps from 0 to the full radius over the dot phase; with proportion
        // 0.2, itemProgress 0.1 gives half the radius.
        val lineR = if (itemProgress <= waveAlphaProportion) {
            (1F / waveAlphaProportion) * itemProgress * obtainRadius()
        } else {
            obtainRadius()
        }
        return LineData(
            index = index,
            rect = rectR,
            radius = lineR,
            paint = obtainWavePaint(itemProgress),
        )
    }

    // 创建右边线条
    private fun addRightLineByIndex(startIndex: Int, endIndex: Int, index: Int, rect: RectF) {
        // Recurses to the outer bar first and appends on the way back, so the right bars are
        // listed outermost first.
        if (index < startIndex || index > endIndex) return

        val nextIndex = index + 1
        addRightLineByIndex(
            startIndex, endIndex,
            nextIndex, obtainRightLineRect(nextIndex, rect)
        )
        addLineByIndex(startIndex, endIndex, index, rect)
    }

    // 创建进度线条
    private fun obtainProgressLineDataByIndex(
        index: Int,
        rect: RectF,
        radius: Float,
        paint: Paint?
    ): LineData? {
        // The ready and completed states draw tracks only.
        if (lineState == 272 || lineState == 274) return null
        obtainProgressRectByIndex(index, rect)?.let {
            return LineData(
                index = index,
                rect = it,
                radius = radius,
                paint = paint,
                secondLine = null
            )
        }
        return null
    }

    // 创建进度Paint
    private fun obtainProgressPaintByIndex(index: Int): Paint {
        // An index missing from the map falls back to playColor.
        val paint = Paint()
        lineProgressMap[index]?.let {
            paint.color = it.color
        } ?: run {
            paint.color = playColor
        }
        return paint
    }

    // 创建进度Rect
    private fun obtainProgressRectByIndex(index: Int, rect: RectF): RectF? {
        // The rect keeps the track's width and is centred vertically, covering progress times the
        // track height. Example: a 100 px track at 0.4 gives a 40 px rect inset 30 px on each
        // side.
        lineProgressMap[index]?.progress?.takeIf { it >= 0F }?.let { progress ->
            val rectM = (rect.bottom - rect.top) / 2
            val rectR = RectF()
            rectR.left = rect.left
            rectR.top = rect.top + ((rectM * (1 - progress)))
            rectR.right = rect.right
            rectR.bottom = rect.bottom - ((rectM * (1 - progress)))
            return rectR
        }
        return null
    }

    // 创建右边线条 Rect
    private fun obtainRightLineRect(index: Int, rect: RectF): RectF {
        // Moves one pitch (lineWidth + lineHorizontalSpace) to the right. It adds
        // lineVerticalSpace plus this index's offset to the previous rect's insets, so bars get
        // shorter moving outward.
        val rectLeft = rect.left + lineHorizontalSpace + lineWidth

        return RectF(
            rectLeft,
            rect.top + lineVerticalSpace + getLineVOffsetByIndex(index),
            rectLeft + lineWidth,
            rect.bottom - lineVerticalSpace - getLineVOffsetByIndex(index),
        )
    }

    // 创建左边线条 Rect
    private fun obtainLeftLineRect(index: Int, rect: RectF): RectF {
        // Mirror of obtainRightLineRect, moving one pitch to the left.
        val rectLeft = rect.left - lineHorizontalSpace - lineWidth
        return RectF(
            rectLeft,
            rect.top + lineVerticalSpace + getLineVOffsetByIndex(index),
            rectLeft + lineWidth,
            rect.bottom - lineVerticalSpace - getLineVOffsetByIndex(index)
        )
    }

    // 创建Ready波浪线Paint
    private fun obtainWavePaint(lineProgress: Float): Paint? {
        // Alpha rises linearly from 255 * alphaStart at progress 0 to 255 * alphaEnd at
        // waveAlphaProportion, then stays there. With defaults 0.2, 1.0 and 0.2 the slope is (255
        // - 51) / 0.2 = 1020, so progress 0.1 gives 153. Setting alpha after color overrides the
        // colour's own alpha. Without a config, the shared trackPaint is returned.
        return waveLineColorConfig?.let {
            Paint().apply {
                color = it.color
                alpha = if (lineProgress >= waveAlphaProportion) (255 * it.alphaEnd).toInt()
                else {
                    val delta =
                        ((255 * it.alphaEnd) - (255 * it.alphaStart)) / (waveAlphaProportion);
                    val offset = delta * lineProgress + 255 * it.alphaStart;
                    offset.toInt()
                }
            }
        } ?: run {
            return obtainTrackPaint()
        }
    }

    // 创建背景线条Paint
    private fun obtainTrackPaint(): Paint? = trackPaint

    // 获取每条线条圆角
    private fun obtainRadius(): Float = lineRadius * 1F

    /**
     * 根据index获取偏移值
     */
    private fun getLineVOffsetByIndex(index: Int): Int {
        return diffVMap[index] ?: 0
    }

    /**
     *  绘制
     */
    private fun drawLine(canvas: Canvas, lineDate: LineData) {
        // A bar whose paint is null is skipped together with its secondLine.
        lineDate.paint?.let { paint ->
            canvas.drawRoundRect(lineDate.rect, lineDate.radius, lineDate.radius, paint)
            lineDate.secondLine?.let {
                drawLine(canvas, it)
            }
        }
    }

    /**
     * 修改每条线条
     *@param index 线条角标 [0, 7]
     */
    private fun changeLinProgressDateByIndex(
        index: Int,
        progress: Float,
        @ColorInt color: Int = Color.WHITE
    ) {
        // New entries keep the colour as given. For existing entries, Color.WHITE (the default) is
        // replaced by playColor, so the calls from updateLineView paint the animated bar in
        // playColor.
        if (lineProgressMap[index] == null) {
            lineProgressMap[index] = LineProgress(progress, color)
        } else {
            lineProgressMap[index]?.let {
                it.progress = progress
                it.color = when (color) {
                    Color.WHITE -> playColor
                    else -> color
                }
            }
        }
        // Only a laid-out bar with this index gets a new progress rect. For an index with no bar,
        // only the map changes until the next rebuild.
        lineDataList?.firstOrNull { it.index == index }?.let { lineDate ->
            lineDate.secondLine =
                obtainProgressLineDataByIndex(
                    index = lineDate.index,
                    rect = lineDate.rect,
                    radius = lineDate.radius,
                    paint = obtainProgressPaintByIndex(lineDate.index)
                )
        }
    }

    //将DP值转换成PX值
    private fun dp2px(dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5F).toInt()

    /**
     * @param duration 总时长
     */
    private fun doLineAnimation(index: Int, start: Float, end: Float, duration: Long) {
        Log.d(TAG, "lineAnimator doLineAnimation")
        // Starting a new bar animation cancels the previous one, which also fires its end
        // callback.
        lineAnimator?.cancel()
        lineAnimator = ValueAnimator.ofFloat(start, end).also {
            it.duration = duration
            it.interpolator = LinearInterpolator()
            it.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Float
                // The animated value is inverted, so animating from 0 to 1 shrinks the progress
                // rect from full height to nothing.
                val progress = (1 - animatedValue)
                updateLineView(index, 273, progress)
            }
            it.doOnStart { }
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                // Android calls onAnimationEnd after a cancel as well, so this also runs on
                // cancellation.
                override fun onAnimationEnd(animator: Animator) {
                    Log.d(TAG, "lineAnimator End")
                    lineAnimationListener?.accept(null)
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            })
            it.doOnCancel { }
            it.start()
        }
    }

    // 更新线条动画视图
    private fun updateLineView(
        index: Int,
        updateState: Int,
        progress: Float,
    ) {
        // State 273 updates one bar's progress rect in place. State 272 must rebuild every rect,
        // because the ready shapes depend on trackHProgress.
        when (updateState) {
            273 -> {
                lineState = 273
                changeLinProgressDateByIndex(index, progress)
                invalidate()
            }
            272 -> {
                lineState = 272
                trackHProgress = progress
                calculationLineData()
                invalidate()
            }
        }
    }

    /**
     * Each pair is a progress and a colour. When the count matches, entries are updated in place
     * and only redrawn. Otherwise the map is replaced, lineCount becomes pair.size, and the view
     * is rebuilt and remeasured, since the measured width depends on lineCount.
     */
    private fun updateAllProgressLine(vararg pair: Pair<Double, Int>) {
        if (pair.size == lineProgressMap.size) {
            pair.forEachIndexed { index, pairE ->
                changeLinProgressDateByIndex(
                    index = index,
                    progress = pairE.first.toFloat(),
                    color = pairE.second
                )
            }
            invalidate()
        } else {
            lineProgressMap.clear()
            pair.forEachIndexed { index, pairE ->
                changeLinProgressDateByIndex(
                    index = index,
                    progress = pairE.first.toFloat(),
                    color = pairE.second
                )
            }
            calculationLineData()
            requestLayout()
        }
    }

    /**
     * An argument of -1 keeps the current value, and other values are stored as pixels. radius has
     * no default. Geometry changes need a rebuild, a redraw and a new measure.
     */
    fun setLineViewConfig(
        lineWidth: Int = -1,
        lineHorizontalSpace: Int = -1,
        lineVerticalSpace: Int = -1,
    radius: Int) {
        Log.d(
            TAG,
            "setLineViewConfig; lineWidth: $lineWidth, lineHorizontalSpace: $lineHorizontalSpace, lineVerticalSpace: $lineVerticalSpace, radius: $radius")
        if (lineWidth != -1) {
            this.lineWidth = lineWidth
        }
        if (lineHorizontalSpace != -1) {
            this.lineHorizontalSpace = lineHorizontalSpace
        }
        if (lineVerticalSpace != -1) {
            this.lineVerticalSpace = lineVerticalSpace
        }
        if (radius != -1) {
            this.lineRadius = radius
        }
        calculationLineData()
        invalidate()
        requestLayout()
    }

    /**
     * The content width is the paddings plus lineCount bars and lineCount - 1 spaces; 8 bars of 18
     * px with 18 px spaces and no padding give 270. This width is used when height is exact or
     * both sides are AT_MOST. Height copies the measured width when width is exact or both are
     * AT_MOST; otherwise the given size is used.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val measureWidth = when {
            widthMode == MeasureSpec.EXACTLY -> widthSize
            heightMode == MeasureSpec.EXACTLY ->
                paddingStart + paddingEnd + lineWidth * lineCount + lineHorizontalSpace * (lineCount - 1)
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST ->
                paddingStart + paddingEnd + lineWidth * lineCount + lineHorizontalSpace * (lineCount - 1)
            else -> widthSize
        }
        val measureHeight = when {
            heightMode == MeasureSpec.EXACTLY -> heightSize
            widthMode == MeasureSpec.EXACTLY -> measureWidth
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST -> measureWidth
            else -> heightSize
        }
        setMeasuredDimension(measureWidth, measureHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing only reads lineDataList; all geometry is computed beforehand.
        lineDataList?.forEach { lineData ->
            drawLine(canvas, lineData)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bar rects depend on width and height, so they are rebuilt whenever the size changes.
        calculationLineData()
        invalidate()
    }

    fun startReadyAnimation(
        duration: Long,
        @ColorInt color: Int
    ) {
        // Cancelling a running bar animation fires lineAnimationListener before the ready state is
        // entered.
        lineAnimator?.cancel()
        setLineState(272)
        // The default alpha range and a waveAlphaProportion of 0.2 come from the config.
        waveLineColorConfig = WaveLineColorConfig(color)
        waveLineColorConfig?.waveAlphaProportion?.let { waveAlphaProportion = it }
        doReadyAnimation(duration)
    }

    fun startReadyAnimation(
        duration: Long,
        waveLineColorConfig: WaveLineColorConfig? = null
    ) {
        lineAnimator?.cancel()
        setLineState(272)
        this.waveLineColorConfig = waveLineColorConfig
        // A null config falls back to proportion 0.2 and makes ready bars use trackPaint.
        this.waveAlphaProportion = waveLineColorConfig?.waveAlphaProportion ?: 0.2F
        doReadyAnimation(duration)
    }

    private fun doReadyAnimation(duration: Long) {
        // Cancelling an earlier ready animation runs its end listener, which calls
        // setLineState(273) and readyAnimationListener. The new animator's updates then set state
        // 272 again.
        readyAnimator?.cancel()
        readyAnimator = ValueAnimator.ofFloat(0F, 1F).also {
            it.duration = duration
            it.repeatCount = it.repeatCount
            // Ease-in-out curve over the 0 to 1 fraction.
            it.interpolator = PathInterpolator(0.4f, 0f, 0.6f, 1f)
            it.addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // The index is ignored for state 272.
                updateLineView(-1, 272, progress)
            }
            it.doOnStart { }
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                // Also reached after a cancel. It returns to normal drawing before notifying the
                // listener.
                override fun onAnimationEnd(animator: Animator) {
                    setLineState(273)
                    invalidate()
                    readyAnimationListener?.accept(null)
                    Log.d(TAG, "readyAnimation end")
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            })
            it.doOnCancel { }
            it.start()
        }
    }

    fun setLineAnimationFinishListener(listener: Consumer<JSONObject?>) {
        lineAnimationListener = listener
    }

    fun setReadyAnimationFinishListener(listener: Consumer<JSONObject?>) {
        readyAnimationListener = listener
    }

    /**
     * Pairs are merged into diffVMap: a later pair for the same index wins, and unlisted indices
     * keep their earlier values. Geometry is then rebuilt and remeasured.
     */
    fun setLineVerticalSpaceOffset(vararg diffVPairs: Pair<Int, Int>) {
        diffVPairs.forEach {
            diffVMap[it.first] = it.second
        }
        calculationLineData()
        invalidate()
        requestLayout()
    }

    /**
     *开始指定线条的进度动画
     *@param startProgress 动画起始值
     *@param endProgress 动画结束值
     *@param duration 单位（毫秒）
     */
    fun startLineAnimation(index: Int, startProgress: Double, endProgress: Double, duration: Long) {
        // Bar animations are ignored while the ready animation is running.
        if (readyAnimator?.isRunning == true) {
            Log.d(TAG, "lineAnimator readyAnimator isRunning, please wait a litter")
            return
        }
        Log.d(
            TAG, "startLineAnimation " +
                    "index = $index; " +
                    "startProgress = $startProgress; " +
                    "duration = $duration "
        )
        // Rebuilding in state 273 gives every bar a progress rect before the animation updates one
        // of them.
        setLineState(273)
        doLineAnimation(
            index,
            startProgress.toFloat(),
            endProgress.toFloat(),
            duration
        )
    }

    /**
     * 更新线条播放进度并选择绘制颜色
     *@param playingIndex 正在播放线条Index
     *@param playingProgress 正在播放线条progress 封闭区间 【0、1】
     *@param isPlaying true 使用播放颜色，false 使用暂停颜色
     */
    fun setLineProgress(
        playingIndex: Int,
        playingProgress: Double,
        isPlaying: Boolean
    ) {
        // Always builds eight entries, so a map of another size is replaced with eight bars.
        // Example: playingIndex 2 and progress 0.4 give 0, 0, 0.4, 1, 1, 1, 1, 1. A playingIndex
        // of 8 or more makes every entry 0, and a negative one makes every entry 1.
        val newColor: Int = if (isPlaying) playColor else pauseColor
        val linePairList = ArrayList<Pair<Double, Int>>()
        (0 until 8).forEach {
            when {
                it == playingIndex -> {
                    linePairList.add(
                        playingProgress to newColor
                    )
                }
                it < playingIndex -> {
                    linePairList.add(0.0 to newColor)
                }
                it > playingIndex -> {
                    linePairList.add(1.0 to newColor)
                }
            }
        }
        updateAllProgressLine(
            linePairList[0],
            linePairList[1],
            linePairList[2],
            linePairList[3],
            linePairList[4],
            linePairList[5],
            linePairList[6],
            linePairList[7],
        )
    }

    /**
     *用于更新指定声纹线条进度
     *@param progress 动画进度
     *@param isPlaying true 使用播放颜色，false 使用暂停颜色
     */
    fun updateProgressLine(index: Int, progress: Double, isPlaying: Boolean) {
        // Updates one bar without a relayout. In states 272 and 274 the map changes but no
        // progress rect is drawn.
        val color = if (isPlaying) playColor else pauseColor
        changeLinProgressDateByIndex(
            index,
            progress.toFloat(),
            color
        )
        invalidate()
    }

    fun pauseLineAnimation() {
        lineAnimator?.pause()
    }

    fun resumeLineAnimation() {
        lineAnimator?.resume()
    }

    /**
     * Cancelling also triggers lineAnimationListener through onAnimationEnd.
     */
    fun cancelLineAnimation() {
        lineAnimator?.cancel()
    }

    /**
     * Sets symmetric offsets for eight bars: bars 0 and 7 get firstPair, 1 and 6 get secondPair,
     * and the middle four get none. With eight bars shown the insets accumulate outward. For
     * lineVerticalSpace 12, secondPair 5 and firstPair 10, bars 3 and 4 get 0, bars 2 and 5 get
     * 12, bars 1 and 6 get 29, and bars 0 and 7 get 51.
     */
    fun setEachLineVertical(firstPair: Int, secondPair: Int) {
        Log.d(TAG, "setEachLineVertical, $firstPair $secondPair")
        setLineVerticalSpaceOffset(
            0 to firstPair,
            1 to secondPair,
            2 to 0,
            3 to 0,
            4 to 0,
            5 to 0,
            6 to secondPair,
            7 to firstPair
        )
    }
}
