/*
 * Builds the CardInfo descriptions that draw a countdown widget from a CountdownData, or from no
 * data at all. Each update builds two cards, one normal and one for the always-on display (AOD),
 * and runs each through appendCardInfo. That method adds either a single no-data page or a
 * two-page pager holding a shape page and a text page. Two in-memory maps in the object are shared
 * by every widget. One keeps the last data drawn per widget, so the next draw can animate a change
 * of shape or date display; the other keeps the random shape shown while a widget has no data. The
 * shape page writes the cache as it renders, so the normal card has to be built before the AOD
 * card, and after a process restart the cache is empty, so the first draw never animates a change.
 */
package countdown.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import app.card.CardInfo
import app.countdown.util.CountdownUtil
import app.intent.BundleTypeCodes
import app.player.BaseView
import app.player.CallMethodInfo
import app.player.IntentData
import app.player.PagerController
import app.player.ParamInfo
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import app.player.TextViewElement
import app.player.LayoutDescriptor
import app.player.ViewPagerView
import com.google.gson.Gson
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.hearthstone.countdown.bean.CountdownAnimation
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.bean.CountdownPage
import com.taltato.hearthstone.countdown.bean.CountdownShape
import com.taltato.hearthstone.countdown.database.CountdownRepo
import kotlin.math.roundToInt
import widget.settings.NtWidgetLog

object CountdownCardInfoBuilder {
    /**
     * Random no-data shape ordinal for each widgetId. buildPagedLayout sets an entry to null, and
     * that null reads back as missing, so the next no-data draw picks a new shape.
     */
    private val noDataShapes = SparseArray<Int>()
    /**
     * 按 widgetId 缓存上一次渲染的数据，用于检测日期显示与形状是否变化。
     */
    private val dataByWidgetId = HashMap<String, CountdownData?>()

    /**
     * Shared core of both update paths. It derives a scale from the width against 166 dp, sizes
     * the text from it, picks the frame drawable for AOD or normal mode, and adds either the
     * no-data views or the paged views to rv. It adds no click or pager actions; buildCardLayout
     * adds those.
     */
    private fun appendCardInfo(
        rv: CardInfo,
        context: Context,
        width: Int,
        height: Int,
        widgetId: Int,
        data: CountdownData?,
        aod: Boolean,
        useProgressAnimation: Boolean,
    ) {
        NtWidgetLog.debug(
            "CountdownCardInfoBuilder",
            "appendCardInfo widget Id = ${widgetId}, height = $height, width = $width, isAod:${aod}, useProgressAnimation:${useProgressAnimation}"
        )
        // Width divided by the px value of 166 dp. If dpToPx(context, 166f) returns 498 and width
        // is 747, scale is 1.5 and the event name size becomes dpToPx(context, 30f). A width of 0
        // gives a scale of 0, so every derived size is computed from 0 dp.
        val scale = width / CountdownUtil.dpToPx(context, 166f)
        val eventNameSize = CountdownUtil.dpToPx(context, 20f * scale)
        val hintSize = CountdownUtil.dpToPx(context, 16f * scale).roundToInt()

        val backgroundRes =
            if (aod) {
                R.drawable.battery_aod_frame
            } else {
                R.drawable.chatgpt_2x2_scrollable_bg
            }
        // With no data the bare first-page container is used (needWrapper false); with data the
        // countdown_container wrapper and a pager are used.
        if (data == null) {
            buildNoDataLayout(
                rv, context, width, height, scale, eventNameSize, hintSize, backgroundRes, aod, widgetId, false
            )
        } else {
            buildPagedLayout(
                rv, context, width, height, scale, data, backgroundRes, aod, widgetId, true, useProgressAnimation
            )
        }
    }

    /**
     * Adds the views through appendCardInfo, then the interactions. With no data, the first-page
     * container opens the edit activity. With data, the page indicator's setPageListener is called
     * with the pager id, and a PagerController is added for the pager.
     */
    private fun buildCardLayout(
        context: Context,
        width: Int,
        height: Int,
        widgetId: Int,
        data: CountdownData?,
        useProgressAnimation: Boolean,
        rv: CardInfo,
        aod: Boolean
    ) {
        appendCardInfo(rv, context, width, height, widgetId, data, aod, useProgressAnimation)
        if (data == null) {
            rv.addActions(buildEditClickArea(context, widgetId))
        } else {
            val intTypeCode = BundleTypeCodes.getIntCode()
            val methodInfo =
                arrayOf(
                    CallMethodInfo(
                        R.id.countdown_page_indicator,
                        "setPageListener"
                    )
                )
            // The indicator's setPageListener receives the pager id, typed with
            // BundleTypeCodes.getIntCode().
            methodInfo[0].setParams(ParamInfo(intTypeCode, R.id.countdown_viewpager))

            val controller = arrayOf(PagerController(R.id.countdown_viewpager))
            controller[0].registerPageCallback(null)

            rv.addActions(*controller)
            rv.addCustomInfo(*methodInfo)
        }
    }

    /**
     * Builds the shape page from the animated container, the shape view and the large date text.
     * It reads the previous render from dataByWidgetId first and overwrites that entry only at the
     * end, so every helper it calls compares against the old data rather than the new.
     */
    private fun buildFirstPageView(
        context: Context,
        scale: Float,
        data: CountdownData?,
        aod: Boolean,
        useProgressAnimation: Boolean
    ): LayoutDescriptor {
        CardLabLogger.debugTagged("CountdownCardInfoBuilder", "buildFirstPageViewInfo, useProgressAnimation:$useProgressAnimation")
        val eventNameSize = CountdownUtil.dpToPx(context, 20f * scale)

        val hintSize = CountdownUtil.dpToPx(context, 16f * scale).roundToInt()

        val firstPageView = LayoutDescriptor(R.layout.card_countdown_first_page)
        val cached = getCachedData(data)
        val containerResult = buildContainerWithAnimation(
            firstPageView, data, aod, useProgressAnimation, cached, context, scale
        )
        val container = containerResult.first
        val activeAnimation = containerResult.second

        val imageView = RemoteServiceViewElement(R.id.shape_view)

        // Without data, the shape is drawn as the first shape, at the date-shown size, with a
        // progress of 1.1.
        val showBig = data?.isDateDisplayedOnWidget ?: true
        val shapeOrdinal = data?.shape ?: CountdownShape.FIRST.ordinal
        val progress = if (data != null) CountdownUtil.getProgress(data) else 1.1
        configureShapeView(
            imageView,
            context,
            data,
            scale, showBig, aod,
            shapeOrdinal, progress,
            cached,
            activeAnimation
        )

        // The remote view service intent is attached only on the normal card; the AOD shape view
        // gets none.
        if (!aod) {
            imageView.setRemoteViewService(
                IntentData(
                    "com.taltato.action.CONNECT_COUNTDOWN_SERVICE",
                    context.packageName,
                )
            )
        }

        val eventNameText =
            data?.let { CountdownUtil.getHintText(context, it, CountdownPage.First) }
                ?: context.getString(R.string.countdown_no_event_description)

        // Either date-change animation forces the date text visible whatever the flag says.
        // Otherwise the text follows the data's flag, and with no data it is shown.
        val isBigDate = when {
            activeAnimation is CountdownAnimation.DateChangeAnimation -> true
            activeAnimation is CountdownAnimation.ShapeAndDateChangeAnimation -> true
            data != null -> data.isDateDisplayedOnWidget
            else -> true
        }

        val displayDateView = createDisplayDateView(eventNameSize, aod, eventNameText, isBigDate)
        firstPageView.addViewInfo(container, imageView, displayDateView)
        // Keyed by the data's own widgetId, not the widgetId argument of the update call. The AOD
        // pass writes the same data again; no animation is lost because AOD renders never animate.
        dataByWidgetId[data?.widgetId.toString()] = data
        return firstPageView
    }

    /**
     * Builds the text page. When the date is shown on the first page it uses
     * card_countdown_second_page; otherwise, including with no data, it uses the _with_date
     * layout. The date and hint texts are filled in only when data exists. The event name always
     * gets text, with a placeholder when the name is null or empty.
     */
    private fun buildSecondPageView(
        context: Context,
        scale: Float,
        data: CountdownData?,
        aod: Boolean
    ): LayoutDescriptor {
        val hintSize = CountdownUtil.dpToPx(context, 16f * scale).roundToInt()

        val secondPageLayout = if (data != null && data.isDateDisplayedOnWidget) {
            R.layout.card_countdown_second_page
        } else {
            R.layout.card_countdown_second_page_with_date
        }

        // && binds tighter than ||, so the 20 dp size applies when the date is shown, or whenever
        // the NDot font is in use, even with no data. Otherwise 18 dp is used, which is
        // dpToPx(27f) at scale 1.5.
        val titleSize =
            if (data != null && data.isDateDisplayedOnWidget || TitleTypefaceHelper.usesNDotFont()) {
                CountdownUtil.dpToPx(context, 20f * scale)
            } else {
                CountdownUtil.dpToPx(context, 18f * scale)
            }

        val secondPageView = LayoutDescriptor(secondPageLayout)
        val tvDate = TextViewElement(R.id.tv_date)
        if (data != null) {
            tvDate.setText(CountdownUtil.getHintText(context, data, CountdownPage.Second))
            tvDate.setTypeface("ndot")
            tvDate.setTextColorRes(if (aod) R.color.countdown_aod_color else R.color.countdown_event_text_color)
            tvDate.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titleSize)
            tvDate.setMarginStart(hintSize)
            tvDate.setMarginTop(hintSize)
            tvDate.setMarginEnd(hintSize)
        }
        val tvTitle = TextViewElement(R.id.tv_hint)
        if (data != null) {
            tvTitle.setTextRes(CountdownUtil.getHintResId(data))
            tvTitle.setTypeface("ndot")
            tvTitle.setTextColorRes(if (aod) R.color.countdown_aod_color else R.color.countdown_hint_text_color)
            tvTitle.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titleSize)
            tvTitle.setMarginStart(hintSize)
            tvTitle.setMarginTop(hintSize)
            tvTitle.setMarginEnd(hintSize)
        }
        val tvEventName = TextViewElement(R.id.tv_event_name)
        if (data?.eventName.isNullOrEmpty()) {
            tvEventName.setTextRes(R.string.countdown_event_name_empty_placeholder)
        } else {
            // Reached only with a non-empty name, since isNullOrEmpty is true for a null name, so
            // toString never yields "null" here.
            tvEventName.setText(data?.eventName.toString())
        }
        tvEventName.setTypeface("ndot")
        tvEventName.setTextColorRes(if (aod) R.color.countdown_aod_color else R.color.countdown_event_text_color)
        tvEventName.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titleSize)

        // 如果显示日期，则左、右间距为hintSize；
        // 如果不显示日期，还需要设置底部间距为hintSize;
        if (data?.isDateDisplayedOnWidget == true) {
            tvEventName.setMarginStart(hintSize)
            tvEventName.setMarginEnd(hintSize)
        } else {
            tvEventName.setMarginStart(hintSize)
            tvEventName.setMarginEnd(hintSize)
            tvEventName.setMarginBottom(hintSize)
        }

        secondPageView.addViewInfo(tvDate, tvTitle, tvEventName)
        return secondPageView
    }

    /**
     * Creates the first-page container and passes it the widget id (-1 without data). For a
     * non-AOD render with data, it picks at most one animation by comparing the data with the
     * previous render. The chosen animation is serialized with Gson and sent to the container's
     * startCountDownAnimation with an integer type code. It is also returned so the shape view and
     * the date text can be set up for it.
     */
    private fun buildContainerWithAnimation(
        firstPageView: LayoutDescriptor,
        data: CountdownData?,
        aod: Boolean,
        useProgressAnimation: Boolean,
        cachedData: CountdownData?,
        context: Context,
        scale: Float
    ): Pair<BaseView, CountdownAnimation?> {
        val container = BaseView(R.id.countdown_first_page_container)
        container.runMethod("setWidgetId", Pair(Int::class.java, data?.widgetId ?: -1))
        var startAnim: CountdownAnimation? = null
        if (data != null && !aod) {
            // The branch order is the priority. A requested progress animation comes first; if it
            // is requested but progress is already at or above 1.0, the result is null and the
            // change checks are not tried. The combined shape-and-date branch must come before the
            // single ones, or a change of both would match the date-only branch.
            val animInfo: Pair<Int, CountdownAnimation>? = when {
                useProgressAnimation -> {
                    val progress = CountdownUtil.getProgress(data)
                    // Only an unfinished countdown animates: a progress of 0.4 gives a 600 ms
                    // animation to 0.4f, while 1.0 or more starts nothing.
                    if (progress < 1.0) {
                        Pair(
                            1,
                            CountdownAnimation.ShapeProgressAnimation(
                                600L,
                                progress.toFloat()
                            )
                        )
                    } else null
                }
                cachedData != null
                        && cachedData.isDateDisplayedOnWidget != data.isDateDisplayedOnWidget
                        && cachedData.shape != data.shape -> {
                    // Sizes for the old and the new date setting. Each is passed as (size, size,
                    // margin) because the shape view is square.
                    val oldSizes = calculateShapeSizes(context, scale, cachedData.isDateDisplayedOnWidget)
                    val newSizes = calculateShapeSizes(context, scale, data.isDateDisplayedOnWidget)
                    val newShape = data.shape
                    val animation = CountdownAnimation.ShapeAndDateChangeAnimation(
                        newShape,
                        oldSizes.first, oldSizes.first, oldSizes.second,
                        newSizes.first, newSizes.first, newSizes.second,
                        400L
                    )
                    // The previous shape is drawn in old_shape_view from the cached data, made
                    // visible and added to the first page alongside the new shape view.
                    val oldView = RemoteServiceViewElement(R.id.old_shape_view)
                    configureShapeView(
                        oldView, context, cachedData, scale,
                        cachedData.isDateDisplayedOnWidget, aod,
                        cachedData.shape,
                        CountdownUtil.getProgress(cachedData),
                        cachedData,
                        animation
                    )
                    oldView.setVisibility(android.view.View.VISIBLE)
                    firstPageView.addViewInfo(oldView)
                    Pair(4, animation)
                }
                // The date flag changed but the shape did not: only the sizes animate, over 600
                // ms, and no old shape view is added.
                cachedData != null
                        && cachedData.isDateDisplayedOnWidget != data.isDateDisplayedOnWidget -> {
                    val oldSizes = calculateShapeSizes(context, scale, cachedData.isDateDisplayedOnWidget)
                    val newSizes = calculateShapeSizes(context, scale, data.isDateDisplayedOnWidget)
                    val animation = CountdownAnimation.DateChangeAnimation(
                        oldSizes.first, oldSizes.first, oldSizes.second,
                        newSizes.first, newSizes.first, newSizes.second,
                        600L
                    )
                    Pair(3, animation)
                }
                // The shape changed and the date setting did not: a 400 ms shape change runs, with
                // the previous shape drawn in old_shape_view.
                cachedData != null && cachedData.shape != data.shape -> {
                    val newShape = data.shape
                    val animation = CountdownAnimation.ShapeChangeAnimation(
                        400L, newShape
                    )
                    val oldView = RemoteServiceViewElement(R.id.old_shape_view)
                    configureShapeView(
                        oldView, context, cachedData, scale,
                        cachedData.isDateDisplayedOnWidget, aod,
                        cachedData.shape,
                        CountdownUtil.getProgress(cachedData),
                        cachedData,
                        animation
                    )
                    oldView.setVisibility(android.view.View.VISIBLE)
                    firstPageView.addViewInfo(oldView)
                    Pair(2, animation)
                }
                else -> null
            }
            // configureShapeView checks activeAnimation.type for 1, 2 and 4, which match the codes
            // sent here.
            if (animInfo != null) {
                startAnim = animInfo.second
                container.runMethod(
                    "startCountDownAnimation",
                    Pair(Int::class.java, animInfo.first),
                    Pair(String::class.java, Gson().toJson(animInfo.second))
                )
            }
        }
        return Pair(container, startAnim)
    }

    /**
     * Makes the first-page container clickable with an immutable activity PendingIntent for the
     * EDIT_COUNTDOWN action. The intent carries widget_id and is started in a new task. The
     * widgetId is also the first argument to createActivityInfo.
     */
    private fun buildEditClickArea(context: Context, widgetId: Int): PagerController {
        val clickArea = PagerController(R.id.countdown_first_page_container)

        val editIntent =
            IntentData("com.taltato.action.EDIT_COUNTDOWN", context.packageName).apply {
                setFlag(Intent.FLAG_ACTIVITY_NEW_TASK)
                putIntExtra("widget_id", widgetId)
            }
        val editPendingIntent =
            PendingIntentInfo.factory.createActivityInfo(
                widgetId,
                editIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        editPendingIntent.isClickCallback = true

        clickArea.setOnClickIntent(editPendingIntent)
        return clickArea
    }

    /**
     * The root layout depends only on whether data exists: the first-page layout alone without
     * data, the 2x2 pager layout with it.
     */
    private fun createRemoteViews(context: Context, data: CountdownData?): CardInfo {
        val packageName: String = context.packageName ?: "unknown"
        val layoutId =
            if (data == null) R.layout.card_countdown_first_page else R.layout.card_countdown_2x2
        return CardInfo(layoutId, packageName, "com.taltato.hearthstone.authority.countdown")
    }

    /**
     * Returns the wrapper or the first-page container. Size and background are set only when width
     * and height are both non-zero, so an update without dimensions sets neither.
     */
    private fun createContainer(
        width: Int, height: Int, background: Int,
        needWrapper: Boolean
    ): BaseView {
        if (needWrapper) {
            val container = BaseView(R.id.countdown_container)
            if (height != 0 && width != 0) {
                container.setHeight(height)
                container.setWidth(width)
                container.setBackgroundResource(background)
            }
            return container
        }
        val firstPageContainer = BaseView(R.id.countdown_first_page_container)
        if (width != 0 && height != 0) {
            firstPageContainer.setHeight(height)
            firstPageContainer.setWidth(width)
            firstPageContainer.setBackgroundResource(background)
        }
        return firstPageContainer
    }

    /**
     * The date text view. A hidden date uses GONE rather than INVISIBLE, so it takes no layout
     * space.
     */
    private fun createDisplayDateView(
        size: Float,
        aod: Boolean,
        displayDate: String,
        isDateDisplayedOnWidget: Boolean
    ): BaseView {
        val tvDisplayDate = TextViewElement(R.id.tv_display_date)
        if (aod) {
            tvDisplayDate.setTextColorRes(R.color.countdown_aod_color)
        } else {
            tvDisplayDate.setTextColorRes(R.color.countdown_event_text_color)
        }
        tvDisplayDate.setText(displayDate)
        tvDisplayDate.setTypeface("ndot")
        tvDisplayDate.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
        tvDisplayDate.setAllCaps(true)
        val visibility =
            if (isDateDisplayedOnWidget) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
        tvDisplayDate.setVisibility(visibility)
        return tvDisplayDate
    }

    /**
     * Sizes the shape view, sets its content description and calls its setParam with the AOD flag,
     * the shape ordinal and the progress. During a date-change animation, the size comes from the
     * cached previous date setting when one exists, so the view is laid out at its old size.
     * During a shape change it draws the old data's shape; during a progress animation it draws
     * 0.99.
     */
    private fun configureShapeView(
        imageView: BaseView,
        context: Context,
        data: CountdownData?,
        scale: Float,
        showBigWidget: Boolean,
        aod: Boolean,
        shapeOrdinal: Int,
        progress: Double,
        oldDataForShape: CountdownData? = null,
        activeAnimation: CountdownAnimation? = null
    ): BaseView {
        val cached = getCachedData(data)
        val newDimensions = if (data != null && (activeAnimation is CountdownAnimation.DateChangeAnimation
            || activeAnimation is CountdownAnimation.ShapeAndDateChangeAnimation)
            ) {
            if (cached != null) {
                calculateShapeSizes(context, scale, cached.isDateDisplayedOnWidget)
            } else {
                calculateShapeSizes(context, scale, showBigWidget)
            }
        } else {
            calculateShapeSizes(context, scale, showBigWidget)
        }
        val newSize = newDimensions.first
        val imageMarginTop = newDimensions.second
        imageView.setWidth(newSize)
        imageView.setHeight(newSize)
        imageView.setMarginTop(imageMarginTop)
        // it.shape indexes CountdownShape.entries directly, so a shape outside the enum's range
        // throws.
        data?.let {
            imageView.runMethod(
                "setContentDescriptionText",
                Pair(String::class.java, context.getString(CountdownShape.entries[it.shape].stringRes))
            )
        }
        // 形状切换动画时先画旧数据的形状
        val animatedShape = if (
            activeAnimation != null &&
            (activeAnimation.type == 2 ||
                    activeAnimation.type == 4) &&
            oldDataForShape != null
        ) {
            oldDataForShape.shape
        } else {
            shapeOrdinal
        }
        // 进度动画时 progress 固定为 0.99
        val renderProgress: Number = if (
            activeAnimation != null && activeAnimation.type == 1
        ) 0.99f else progress
        imageView.runMethod(
            "setParam",
            Pair(Boolean::class.java, aod),
            Pair(Int::class.java, animatedShape),
            Pair(Double::class.java, renderProgress)
        )
        return imageView
    }

    /**
     * The key is the data's widgetId as a string; a null data looks up the key "null".
     */
    private fun getCachedData(data: CountdownData?): CountdownData? =
        dataByWidgetId[data?.widgetId.toString()]

    /**
     * With the date shown, the shape is 102 dp square with a 16 dp top margin; with it hidden, 150
     * dp with 8 dp. At scale 1.5 these are dpToPx of 153f and 24f versus 225f and 12f, each
     * rounded.
     */
    private fun calculateShapeSizes(context: Context, scale: Float, isDateDisplayedOnWidget: Boolean): Pair<Int, Int> {
        val (size, margin) = if (isDateDisplayedOnWidget) {
            Pair(
                CountdownUtil.dpToPx(context, 102f * scale).roundToInt(),
                CountdownUtil.dpToPx(context, 16f * scale).roundToInt()
            )
        } else {
            Pair(
                CountdownUtil.dpToPx(context, 150f * scale).roundToInt(),
                CountdownUtil.dpToPx(context, 8f * scale).roundToInt()
            )
        }
        return Pair(size, margin)
    }

    /**
     * Builds the two-page card: the shape page first and the text page second, in a view pager
     * restored to the page saved for this widget.
     */
    private fun buildPagedLayout(
        rv: CardInfo,
        context: Context,
        width: Int,
        height: Int,
        scale: Float,
        data: CountdownData,
        background: Int,
        aod: Boolean,
        widgetId: Int,
        needWrapper: Boolean,
        useProgressAnimation: Boolean
    ) {
        // Clears the stored no-data shape, so a widget that later loses its data gets a newly
        // picked random shape.
        noDataShapes.set(widgetId, null)

        val container = createContainer(width, height, background, needWrapper)
        val pages = arrayOf(
            buildFirstPageView(context, scale, data, aod, useProgressAnimation),
            buildSecondPageView(context, scale, data, aod)
        )

        val viewPager = ViewPagerView(R.id.countdown_viewpager)
        viewPager.setOffscreenPageLimit(1)
        viewPager.setAdapterData(ArrayList(pages.toList()))

        // 按 widgetId 取当前页，未记录时显示第一页
        val pagePositions = CountdownRepo.pagePositions
        // A widget with no saved position starts on page 0. The value is cast to Number, so a
        // stored non-numeric value throws ClassCastException.
        val currentItem = ((pagePositions[widgetId] ?: 0) as Number).toInt()
        viewPager.setCurrentItem(currentItem)
        rv.addViews(container, viewPager)
    }

    /**
     * Builds the single no-data page from the container, a shape at full progress and the no-event
     * text, always at the date-shown size. size is the event-name text size from appendCardInfo.
     */
    private fun buildNoDataLayout(
        rv: CardInfo,
        context: Context,
        width: Int,
        height: Int,
        scale: Float,
        size: Float,
        padding: Int,
        background: Int,
        aod: Boolean,
        widgetId: Int,
        needWrapper: Boolean,
    ) {
        val container = createContainer(width, height, background, needWrapper)
        NtWidgetLog.info(
            "CountdownCardInfoBuilder",
            "noDataShape[widgetId] = ${noDataShapes[widgetId]}"
        )
        // The random shape is chosen once per widgetId and reused on later no-data draws, so the
        // shape stays the same from update to update until buildPagedLayout clears it.
        val noDataShape = run {
            val existing = noDataShapes[widgetId]
            if (existing != null) existing
            else {
                val created = CountdownShape.entries.random().ordinal
                noDataShapes[widgetId] = created
                created
            }
        }
        // With no data and no animation, only showBigWidget decides the size, and the progress of
        // 1.1 is drawn as given.
        val imageView = configureShapeView(
            BaseView(R.id.shape_view),
            context, null, scale,
            showBigWidget = true,
            aod = aod,
            shapeOrdinal = noDataShape,
            progress = 1.1
        )
        val noEventText = context.getString(R.string.countdown_no_event_description)

        val displayDate = createDisplayDateView(size, aod, noEventText, true)
        rv.addViews(container, imageView, displayDate)
    }

    /**
     * 构造某个小部件的卡片信息。
     *
     * @param context 应用上下文
     * @param widgetId 小部件 ID
     * @param extras appWidgets 的 bundle
     * @param countdownData 要渲染的倒计时数据；为 null 时渲染“无事件”状态
     */
    fun buildWidgetUpdate(
        context: Context,
        widgetId: Int,
        extras: Bundle?,
        countdownData: CountdownData?
    ): CardInfo {
        // Missing extras give 0 for both dimensions, which leaves the container size unset and
        // makes the scale 0. The progress animation is requested only when
        // key_on_widget_request_update is true.
        val height = extras?.getInt("height") ?: 0
        val width = extras?.getInt("width") ?: 0
        val useProgressAnimation = extras?.getBoolean("key_on_widget_request_update", false) ?: false

        NtWidgetLog.debug(
            "CountdownCardInfoBuilder",
            "Widget Id = $widgetId, height = $height, width = $width, countdownData: $countdownData, useProgressAnimation:$useProgressAnimation"
        )

        val rv = createRemoteViews(context, countdownData)
        buildCardLayout(context, width, height, widgetId, countdownData, useProgressAnimation, rv, false)

        val aodRv = createRemoteViews(context, countdownData)
        buildCardLayout(context, width, height, widgetId, countdownData, useProgressAnimation, aodRv, true)

        // The AOD CardInfo is attached to the normal one, and only the normal one is returned.
        rv.setSimpleCard(aodRv)

        return rv
    }

    fun buildPartialUpdate(
        context: Context,
        widgetId: Int,
        extras: Bundle,
        countdownData: CountdownData?,
        animationStart: Boolean?
    ): CardInfo {
        // getInt returns 0 for a missing key, with the same effect as in buildWidgetUpdate.
        val height = extras.getInt("height")
        val width = extras.getInt("width")

        NtWidgetLog.info(
            "CountdownCardInfoBuilder",
            "partialUpdateUI widget Id = $widgetId, height = $height, width = $width, enable: $animationStart"
        )

        val rv = createRemoteViews(context, countdownData)
        // Unlike buildWidgetUpdate, this adds views only, with no edit click area or pager
        // bindings, and never requests the progress animation. Shape and date change animations
        // can still start from the cache.
        appendCardInfo(rv, context, width, height, widgetId, countdownData, false, false)

        val aodRv = createRemoteViews(context, countdownData)
        appendCardInfo(aodRv, context, width, height, widgetId, countdownData, true, false)

        rv.setSimpleCard(aodRv)
        return rv
    }

}
