/*
 * Builds the CardInfo descriptions for the community widget. When topic data is present the card
 * is a paged list of topic items; otherwise it is a single placeholder card. Each card is built
 * twice, as a full card and as a simple card attached with setSimpleCard. Sizes come from the
 * widget option bundle (keys height, width and span_x) and are scaled against base dimensions,
 * with span_x above 3 choosing the wide item layout and anything else the small one. Two maps
 * filled by the public setters hold the state for each widget: saved option bundles, which
 * override the extras given to createRemoteViews, and host API levels, which choose the podcast
 * icon and whether link clicks are pinned to a browser package. createPagerViews later sends only
 * scroll commands to a pager that is already built.
 */
package community.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.community.TopicRouter.TopicResult
import app.community2.CommunityTopicsCache
import app.fixtime.DalnoMexPositions
import app.intent.BroadcastEvent
import app.intent.BundleTypeCodes
import app.player.BaseView
import app.player.CallMethodInfo
import app.player.ImageViewElement
import app.player.IntentData
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.ParamInfo
import app.player.PendingIntentInfo
import app.player.TextViewElement
import app.player.ViewGroupView
import app.player.ViewPagerView
import app.player.BroadcastConfig
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.community.bean.CommunityItemData
import com.taltato.news_service.bean.NewsState
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/**
 * Every build call creates new CardInfo objects. Between calls the only state kept is the two
 * per-widget maps below and the pager position stored through DalnoMexPositions.
 */
object CardInfoFactory {
    private const val TAG = "CardInfoFactory"
    /**
     * This is the link opened by both placeholder cards, which have no topic of their own. Topic
     * items use each topic's webLink instead.
     */
    private const val communityUrl = "https://forum.example/"
    /**
     * Holds the option bundles saved for each widget id by putWidgetOptions. createRemoteViews
     * prefers an entry here over the extras it receives, and a later bundle for the same id
     * replaces the earlier one.
     */
    private val widgetOptions = LinkedHashMap<Int, Bundle>()
    /**
     * Holds the host API level for each widget id, written by putHostApiLevel and cleared by
     * removeHostApiLevel. A missing entry reads as level 0 in createClickAction and supportsApi12,
     * so an unknown host gets the forced browser package and only the ready podcast icon.
     */
    private var hostApiLevels = ConcurrentHashMap<Int, Int>()

    fun createRemoteViews(
        context: Context,
        appWidgetId: Int,
        extras: Bundle?,
        result: TopicResult,
        isAodMode: Boolean
    ): CardInfo {
        // A saved bundle wins even when extras is non-null. The passed extras are used only when
        // no bundle was saved for this id, and both may be null, which makes every size 0.
        val localExtras = widgetOptions[appWidgetId] ?: extras
        // Only a Normal result shows topics; every other TopicResult falls through to the
        // placeholder card.
        return when (result) {
            is TopicResult.Normal -> {
                // The full card is built with isSimple false and the simple card with isSimple
                // true. Inside buildTopicItems that flag arrives at createWideCard/createSmallCard
                // as isAod, so the simple card gets the mono image, the AOD background and the AOD
                // text color. isAodMode arrives there as shouldStartService and only decides how the
                // podcast button's click is delivered.
                buildViewPager(
                    localExtras,
                    result.communityData.topics,
                    context,
                    false,
                    appWidgetId,
                    isAodMode
                ).apply {
                    setSimpleCard(
                        buildViewPager(
                            localExtras,
                            result.communityData.topics,
                            context,
                            true,
                            appWidgetId,
                            isAodMode
                        )
                    )
                }
            }

            else -> getDefaultCardInfo(localExtras, context, appWidgetId, false).apply {
                // The simple placeholder is built with isAod true, which gives it the AOD
                // background, the AOD default image and the AOD text color.
                setSimpleCard(getDefaultCardInfo(localExtras, context, appWidgetId, true))
            }
        }
    }

    /**
     * Sends scroll commands to a pager built earlier by buildViewPager and rebuilds no item
     * layouts. The full card and the simple card receive identical commands, so both move to the
     * same page.
     */
    fun createPagerViews(
        context: Context,
        id: Int,
        vpCurrentIndex: Int,
        scrollState: Int
    ): CardInfo {
        return buildViewPagerUpdate(context, id, scrollState, vpCurrentIndex).apply {
            setSimpleCard(buildViewPagerUpdate(context, id, scrollState, vpCurrentIndex))
        }
    }

    /**
     * Builds one complete pager card: a sized container, a pager with one item per topic, the
     * starting page, the indicator, a page callback and a refresh schedule. isSimple switches the
     * pager background here and the AOD styling of each item in buildTopicItems.
     */
    fun buildViewPager(
        extras: Bundle?,
        communityData: List<CommunityItemData>,
        context: Context,
        isSimple: Boolean,
        appWidgetId: Int,
        isAodMode: Boolean
    ): CardInfo {
        // The width follows resolveCellSize, so a widget 3 columns wide gets a square container
        // whose side equals the height.
        val widgetWidth = resolveCellSize(extras)
        val widgetHeight = extras?.getInt("height") ?: 0

        val cardInfo = CardInfo(
            R.layout.widget_community_viewpager,
            context.packageName,
            "com.taltato.hearthstone.authority.community"
        )
        val container = ViewGroupView(R.id.community_container).apply {
            setHeight(widgetHeight)
            setWidth(widgetWidth)
        }

        // This BaseView targets the same view id as the pager below and sets only that view's
        // background.
        val childView = BaseView(R.id.community_viewpager).apply {
            if (isSimple) {
                setBackgroundResource(R.drawable.community_aod_shape)
            } else {
                setBackgroundResource(R.drawable.quick_look_card_mode_bg)
            }
        }
        val community_viewpager = ViewPagerView(R.id.community_viewpager)
        // setupIndicator turns on the same cycle-play option for the indicator view.
        community_viewpager.setCyclePlay(true)
        community_viewpager.setAdapterData(
            buildTopicItems(
                context,
                isSimple,
                appWidgetId,
                extras,
                communityData,
                isAodMode
            )
        )

        // The stored page may be stale after the topic list changed. A stored 5 with three topics,
        // or any negative value, falls outside 0 until 3 and becomes 0. With an empty list the
        // range is empty, so the result is always 0.
        var targetItem = DalnoMexPositions.getPosition(appWidgetId)
        if (targetItem !in 0 until communityData.size) {
            targetItem = 0
        }
        AppLogger.debugTagged(TAG, "Save the adjusted position $targetItem")
        // The clamped value is written back, so later reads through getPosition return a page that
        // exists.
        DalnoMexPositions.setPosition(context, appWidgetId, targetItem)
        AppLogger.debugTagged(TAG, "setCurrentItem $targetItem")
        community_viewpager.setCurrentItem(targetItem)

        // The indicator takes its page count from the same list that feeds the pager, so page
        // count and item count match.
        setupIndicator(cardInfo, communityData)

        val communityActionInfo = PagerController(R.id.community_viewpager)
        communityActionInfo.registerPageCallback(null)
        cardInfo.addActions(communityActionInfo)
        // The container is added first, then the background element and the pager, which both
        // target community_viewpager.
        cardInfo.addViews(container, childView, community_viewpager)

        // The pager card and both placeholder builders set notifyViewResumed and notifyViewStopped
        // on their schedule. Only the full pager card also subscribes to USER_PRESENT, so the
        // simple card's schedule lists no broadcast event.
        val scheduleInfo = BroadcastConfig()
        scheduleInfo.notifyViewResumed()
        scheduleInfo.notifyViewStopped()
        if (!isSimple) {
            scheduleInfo.setConfigBroadcastEvents(BroadcastEvent.USER_PRESENT)
        }
        cardInfo.setScheduleInfo(scheduleInfo)
        return cardInfo
    }


    /**
     * Builds a pager card that carries only item layouts, set through setItemsInfo at index 0. It
     * has no container size, current page, indicator, actions or schedule. Items are chosen as in
     * buildTopicItems: isSimple is passed on as the item's AOD flag, and isAod as
     * shouldStartService, which decides how the podcast tap is delivered.
     */
    fun buildListRemoteViews(
        context: Context,
        options: Bundle?,
        appWidgetId: Int,
        isSimple: Boolean,
        communityData: List<CommunityItemData>,
        isAod: Boolean
    ): CardInfo {
        val cardInfo = CardInfo(
            R.layout.widget_community_viewpager,
            context.packageName,
            "com.taltato.hearthstone.authority.community"
        )
        val widgetHeight = options?.getInt("height") ?: 0
        // This is Float division against the base dimension. For example, a 300 px height over a
        // 150 px base gives scale 2.0. A missing height gives 0, which makes every scaled size 0.
        val scale = widgetHeight / context.resources.getDimension(R.dimen.community_width_2x2_166)
        val topicItems = ArrayList<LayoutDescriptor>()
        val spanX = options?.getInt("span_x") ?: 0
        val widgetInfo = CardWidgetManager.getInstance(context).getCardViewInfo(appWidgetId)
        val hostId = widgetInfo?.hostId
        // True only when the card view info reports hostId 1. A missing card view info leaves
        // hostId null, so the flag is false. The flag is passed on as showPodcastBtn.
        val isMiHome = hostId == 1

        val community_viewpager = ViewPagerView(R.id.community_viewpager)

        for (topic in communityData) {
            // More than 3 columns selects the wide item layout. Three columns or fewer, including
            // a missing span_x read as 0, select the small layout.
            val itemLayout = if (spanX > 3) {
                createWideCard(
                    context,
                    isSimple,
                    isMiHome,
                    appWidgetId,
                    scale,
                    R.layout.widget_community_item_2x4,
                    topic,
                    isAod
                )
            } else {
                createSmallCard(
                    context,
                    isSimple,
                    isMiHome,
                    appWidgetId,
                    scale,
                    R.layout.widget_community_item_2x2,
                    topic,
                    isAod
                )
            }
            topicItems.add(itemLayout)
        }
        community_viewpager.setItemsInfo(0, topicItems)
        cardInfo.addViews(community_viewpager)
        return cardInfo
    }

    /**
     * Maps each topic, in list order, to one item layout. The list index therefore equals the page
     * index clamped and set in buildViewPager. All items from one call share one scale and one
     * layout.
     */
    private fun buildTopicItems(
        context: Context,
        isSimple: Boolean,
        appWidgetId: Int,
        extras: Bundle?,
        topics: List<CommunityItemData>,
        shouldStartService: Boolean
    ): ArrayList<LayoutDescriptor> {
        val widgetWidth = resolveCellSize(extras)
        val spanX = extras?.getInt("span_x") ?: 0
        val widgetHeight = extras?.getInt("height") ?: 0
        // The scale comes from the height alone, even for wide items. For example, a 300 px height
        // over a 150 px base gives 2.0, and every padding, image and text dimension in the card
        // builders is multiplied by it.
        val scale = widgetHeight / context.resources.getDimension(R.dimen.community_width_2x2_166)
        val cardViewInfo = CardWidgetManager.getInstance(context).getCardViewInfo(appWidgetId)
        val hostId = cardViewInfo?.hostId
        val isMiHome = hostId == 1
        AppLogger.debugTagged(
            TAG,
            "getTopicListViewInfo spanX $spanX widgetWidth $widgetWidth, widgetHeight $widgetHeight, hostId: $hostId"
        )
        val listViewInfo = topics.mapTo(ArrayList<LayoutDescriptor>()) { topic ->
            if (spanX > 3) {
                createWideCard(
                    context, isSimple, isMiHome, appWidgetId, scale,
                    R.layout.widget_community_item_2x4, topic, shouldStartService
                )
            } else {
                createSmallCard(
                    context, isSimple, isMiHome, appWidgetId, scale,
                    R.layout.widget_community_item_2x2, topic, shouldStartService
                )
            }
        }
        AppLogger.debugTagged(
            TAG,
            "getTopicListViewInfo listViewInfo $listViewInfo"
        )
        return listViewInfo
    }

    /**
     * Builds a card holding only pager commands. Each set bit adds its own ViewPagerView on the
     * pager id, the next-page command first and then the jump. For example, scrollState 3 adds
     * both, 2 adds only the smooth jump, and 0 or 4 leave the card with no views.
     */
    private fun buildViewPagerUpdate(
        context: Context,
        id: Int,
        scrollState: Int,
        vpCurrentIndex: Int
    ): CardInfo {
        val cardInfo = CardInfo(
            R.layout.widget_community_viewpager,
            context.packageName,
            "com.taltato.hearthstone.authority.community"
        )
        // Viewpager scroll status change: bit 0 scrolls to the next page, bit 1 jumps to vpCurrentIndex
        if ((scrollState and 1) != 0) {
            val community_viewpager = ViewPagerView(R.id.community_viewpager).apply {
                scrollToNextPage()
            }
            cardInfo.addViews(community_viewpager)
            AppLogger.debugTagged(TAG, "$id ACTION_SCROLL_TO_NEXT")
        }
        if ((scrollState and 2) != 0) {
            val community_viewpager = ViewPagerView(R.id.community_viewpager).apply {
                // vpCurrentIndex is passed as given; unlike the start position in buildViewPager,
                // it is not clamped here.
                setCurrentItemSmooth(vpCurrentIndex, true)
            }
            cardInfo.addViews(community_viewpager)
            AppLogger.debugTagged(TAG, "$id ACTION_CHANGE_VP_INDEX")
        }
        return cardInfo
    }

    /**
     * Builds the placeholder card for results without topics. The layout follows span_x the same
     * way topic items do, and isAod picks the simple styling. The sizes read here are only logged;
     * the chosen builder reads them again from the bundle.
     */
    private fun getDefaultCardInfo(
        options: Bundle?,
        context: Context,
        appWidgetId: Int,
        isAod: Boolean
    ): CardInfo {
        val widgetWidth = resolveCellSize(options)
        val spanX = options?.getInt("span_x") ?: 0
        val widgetHeight = options?.getInt("height") ?: 0
        AppLogger.debugTagged(
            TAG,
            "getDefaultCardInfo spanX $spanX, widgetWidth $widgetWidth, widgetHeight $widgetHeight"
        )
        if (spanX > 3) {
            return build2x4Widget(
                context, isAod, appWidgetId, options, R.layout.widget_community_item_2x4
            )
        } else {
            return build2x2Widget(
                context, isAod, appWidgetId, options, R.layout.widget_community_item_2x2
            )
        }

    }

    // Widget width in pixels; a span of 3 columns uses the height instead, a missing height gives 0
    private fun resolveCellSize(extras: Bundle?): Int {
        val maxHeight = extras?.getInt("height") ?: 0
        if (maxHeight == 0) {
            return 0
        }
        val width = extras?.getInt("width") ?: 0
        // Example: height 300 and width 640 give 640 for span_x 4 and 300 for span_x 3. A height
        // of 0 returns 0 before width or span are read.
        if ((extras?.getInt("span_x") ?: 0) == 3) {
            return maxHeight
        }
        return width
    }

    /**
     * Builds the fixed placeholder for the small layout: a default image, the headlines string and
     * a root click that opens communityUrl. Every size scales with the height against the small
     * base dimension, so image, margins and text grow together as the widget gets taller.
     */
    private fun build2x2Widget(
        context: Context, isAod: Boolean,
        appWidgetId: Int, extras: Bundle?,
        layout: Int
    ): CardInfo {
        // For span_x 3 this is the height, which makes the root square; otherwise it is the saved
        // width.
        val cardWidth = resolveCellSize(extras)

        val height = extras?.getInt("height") ?: 0
        val scale =
            height / context.resources.getDimension(R.dimen.community_width_2x2_166)
        val cardInfo = CardInfo(
            layout,
            context.packageName, "com.taltato.hearthstone.authority.community"
        )

        // This one padding value sets the image's top, start and end margins and the title's
        // bottom, start and end margins.
        val padding = (context.resources.getDimension(R.dimen.community_title_padding_16) * scale).toInt()

        val defaultRootView =
            ViewGroupView(R.id.default_root_rl).apply {
                if (isAod) {
                    setBackgroundResource(R.drawable.community_aod_shape)
                } else {
                    setBackgroundResource(R.drawable.quick_look_card_mode_bg)
                }
                setWidth(cardWidth)
                setHeight(height)
            }

        val defaultImageView =
            ImageViewElement(R.id.iv).apply {
                val imageSize =
                    (context.resources.getDimension(R.dimen.community_photo_size_2x2_80) * scale).toInt()
                setWidth(imageSize)
                setHeight(imageSize)
                if (isAod) {
                    setImageResource(R.drawable.community_aod_default_ic)
                } else {
                    setImageResource(R.drawable.community_default_ic_2_2)
                }
                setMarginTop(padding)
                setMarginStart(padding)
                setMarginEnd(padding)
                setScaleType(ImageView.ScaleType.CENTER_CROP)
            }

        val defaultTitle =
            TextViewElement(R.id.title).apply {
                setTextRes(R.string.community_headlines_des)
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.community_title_size_14) * scale
                )
                if (isAod) {
                    setTextColorRes(R.color.battery_aod_color)
                } else {
                    setTextColorRes(R.color.community_text_color)
                }
                setMarginBottom(padding)
                setMarginStart(padding)
                setMarginEnd(padding)
            }

        // communityUrl is passed as the link, so this card needs no topic data to be clickable.
        cardInfo.addActions(createClickAction(appWidgetId, R.id.default_root_rl, communityUrl))
        cardInfo.addViews(defaultRootView, defaultImageView, defaultTitle)

        val scheduleInfo = BroadcastConfig()
        scheduleInfo.notifyViewResumed()
        scheduleInfo.notifyViewStopped()
        cardInfo.setScheduleInfo(scheduleInfo)
        return cardInfo
    }

    /**
     * Builds the wide placeholder, which mixes two scales. The horizontal margins use mainScale,
     * taken from the width. The image size, title text size and title bottom margin use scale2x2,
     * taken from the height.
     */
    private fun build2x4Widget(
        context: Context,
        isAod: Boolean,
        appWidgetId: Int,
        extras: Bundle?,
        layout: Int
    ): CardInfo {
        val cardWidth = resolveCellSize(extras)

        val spanX = extras?.getInt("span_x") ?: 0
        val height = extras?.getInt("height") ?: 0
        val scale2x2 =
            height / context.resources.getDimension(R.dimen.community_width_2x2_166)

        // getDefaultCardInfo calls this builder only when span_x is above 3, so from that caller
        // mainScale is always width based. Example: a width of 800 over a 400 px base gives 2.0,
        // and a height of 300 over a 200 px base gives 1.5. Widening the widget at the same height
        // raises only the margins.
        val mainScale = if (spanX > 3) {
            cardWidth / context.resources.getDimension(R.dimen.community_width_2x4_354)
        } else {
            scale2x2
        }

        val cardInfo = CardInfo(
            layout,
            context.packageName, "com.taltato.hearthstone.authority.community"
        )
        val mainPadding = (context.resources.getDimension(R.dimen.community_title_padding_16) * mainScale).toInt()
        val padding = (context.resources.getDimension(R.dimen.community_title_padding_16) * scale2x2).toInt()

        val widget4x2RootView =
            ViewGroupView(R.id.default_root_rl).apply {
                if (isAod) {
                    setBackgroundResource(R.drawable.community_aod_shape)
                } else {
                    setBackgroundResource(R.drawable.quick_look_card_mode_bg)
                }
                setWidth(cardWidth)
                setHeight(height)
            }
        val itemImage =
            ImageViewElement(R.id.iv).apply {
                setMarginStart(mainPadding)
                val imageSize =
                    (context.resources.getDimension(R.dimen.community_photo_size_2x4_134) * scale2x2).toInt()
                setWidth(imageSize)
                setHeight(imageSize)
                if (isAod) {
                    setImageResource(R.drawable.community_aod_default_ic)
                } else {
                    setImageResource(R.drawable.community_default_ic_2_4)
                }
                setScaleType(ImageView.ScaleType.CENTER_CROP)
            }

        val defaultTitle =
            TextViewElement(R.id.title).apply {
                setMarginBottom(padding)
                setMarginEnd(mainPadding)
                setMarginStart(mainPadding)
                setTextRes(R.string.community_headlines_des)
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.community_title_size_18) * scale2x2
                )
                if (isAod) {
                    setTextColorRes(R.color.battery_aod_color)
                } else {
                    setTextColorRes(R.color.community_text_color)
                }
            }

        cardInfo.addActions(createClickAction(appWidgetId, R.id.default_root_rl, communityUrl))
        cardInfo.addViews(widget4x2RootView, itemImage, defaultTitle)

        val scheduleInfo = BroadcastConfig()
        scheduleInfo.notifyViewResumed()
        scheduleInfo.notifyViewStopped()
        cardInfo.setScheduleInfo(scheduleInfo)
        return cardInfo
    }

    /**
     * Builds one wide topic item: an image, an author line, a title, podcast controls and click
     * actions. isAod picks the CardBean theme and the AOD podcast icons. shouldStartService
     * decides how a tap on the podcast control is delivered.
     */
    private fun createWideCard(
        context: Context,
        isAod: Boolean,
        showPodcastBtn: Boolean,
        appWidgetId: Int,
        scale: Float,
        layoutId: Int,
        topic: CommunityItemData,
        shouldStartService: Boolean
    ): LayoutDescriptor {
        // The theme swaps three things together: the root background, the image source (monoUri or
        // normalUri) and the title color. The author color is fixed and is not part of the theme.
        val cardTheme = if (isAod) {
            CardBean(
                R.drawable.community_aod_shape,
                topic.monoUri,
                R.color.battery_aod_color
            )
        } else {
            CardBean(
                R.drawable.quick_look_card_mode_bg,
                topic.normalUri,
                R.color.community_text_color
            )
        }

        val listItemInfo = LayoutDescriptor(layoutId)
        val padding = (context.resources.getDimension(R.dimen.community_title_padding_16) * scale).toInt()
        // smallPadding is used only for the author's bottom margin; every other margin in this
        // item uses padding.
        val smallPadding = (context.resources.getDimension(R.dimen.community_title_padding_4) * scale).toInt()

        val card = ViewGroupView(R.id.default_root_rl).apply {
            setBackgroundResource(cardTheme.rootBackgroundResource)
        }
        val itemImage =
            ImageViewElement(R.id.iv).apply {
                setMarginStart(padding)
                val imageSize =
                    (context.resources.getDimension(R.dimen.community_photo_size_2x4_134) * scale).toInt()
                setWidth(imageSize)
                setHeight(imageSize)
                // With a null image URI, no image is set on this element.
                cardTheme.imageUri?.let {
                    setImageURI(it)
                }
                setScaleType(ImageView.ScaleType.CENTER_CROP)
            }
        val author =
            TextViewElement(R.id.author).apply {
                setMarginBottom(smallPadding)
                setMarginEnd(padding)
                setMarginStart(padding)
                val authorText = topic.author
                // TextUtils.isEmpty treats null and "" the same way, so either one clears the text
                // instead of formatting community_author_by with nothing to insert.
                if (!TextUtils.isEmpty(authorText)) {
                    val authorFormat = context.getString(R.string.community_author_by)
                    this.setText(String.format(authorFormat, authorText))
                } else {
                    this.setText("")
                }
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.community_title_size_14) * scale
                )
                setTextColorRes   (
                    R.color.community_author_txt_color
                )
            }
        val title =
            TextViewElement(R.id.title).apply {
                setMarginBottom(padding)
                setMarginEnd(padding)
                setMarginStart(padding)
                // A null title sets no text at all. The author, by contrast, is explicitly set to
                // an empty string.
                topic.title?.let { this.setText(it) }
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.community_title_size_18) * scale
                )
                setTextColorRes   (
                    cardTheme.textColorWithColorRes
                )
            }
        // The cached play state for this topic id is compared with enum ordinals. PLAYING shows
        // the pause icon, PAUSING shows the play icon, and any other value shows the ready icon.
        // Each of the three has an AOD variant.
        val playState = CommunityTopicsCache.getPlayState(topic.id)
        val playBtnResId = if (playState == NewsState.PLAYING.ordinal) {
            if (isAod) {
                R.drawable.ic_community_podcast_pause_aod
            } else {
                R.drawable.ic_community_podcast_pause
            }
        } else if (playState == NewsState.PAUSING.ordinal) {
            if (isAod) {
                R.drawable.ic_community_podcast_play_aod
            } else {
                R.drawable.ic_community_podcast_play
            }
        } else {
            if (isAod) {
                R.drawable.ic_community_podcast_ready_aod
            } else {
                R.drawable.ic_community_podcast_ready
            }
        }

        val podcastBtn = ImageViewElement(R.id.iv_podcast_controller).apply {
            // Width and height both use the controller layout-height dimension, so the button is
            // square. roundToInt rounds 27.5 px up to 28, where toInt would give 27.
            val parentLpWidth = context.resources.getDimension(R.dimen.community_podcast_controller_layout_height) * scale
            val parentLpHeight = context.resources.getDimension(R.dimen.community_podcast_controller_layout_height) * scale
            setWidth(parentLpWidth.roundToInt())
            setHeight(parentLpHeight.roundToInt())
            setMarginTop(padding)
            setMarginStart(padding)
            // The button, the touch area and the disallow area all use the same hasPodcast test,
            // so they are shown or hidden together. A topic without a podcastUrl loses all three
            // and keeps only the root click action.
            if (hasPodcast(topic, isAod, showPodcastBtn)) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
            // Hosts below API level 12, or with no level stored, always get the plain ready icon,
            // whatever the play state.
            if (supportsApi12(appWidgetId)) {
                setImageResource(playBtnResId)
            } else {
                setImageResource(R.drawable.ic_community_podcast_ready)
            }
        }
        // This separate element is the tap target; the podcast click action below is bound to its
        // id, not to the visible button.
        val touchArea = ImageViewElement(R.id.iv_podcast_controller_touch_area).apply {
            val parentLpWidth = context.resources.getDimension(R.dimen.community_touch_area_size_48) * scale
            val parentLpHeight = context.resources.getDimension(R.dimen.community_touch_area_size_48) * scale
            setWidth(parentLpWidth.roundToInt())
            setHeight(parentLpHeight.roundToInt())
            setMarginTop((context.resources.getDimension(R.dimen.community_title_padding_4) * scale).roundToInt())
            setMarginStart((context.resources.getDimension(R.dimen.community_title_padding_4) * scale).roundToInt())
            if (hasPodcast(topic, isAod, showPodcastBtn)) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
        }
        // This area is bound to its own JsonResult click listener below, and that action is
        // registered only when the podcast controls are shown.
        val disableClickArea = ImageViewElement(R.id.iv_disallow_touch_area).apply {
            val parentLpHeight = context.resources.getDimension(R.dimen.community_touch_area_size_52) * scale
            setHeight(parentLpHeight.roundToInt())
            if (hasPodcast(topic, isAod, showPodcastBtn)) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
        }

        val playBtnClickInfo = PagerController(R.id.iv_podcast_controller_touch_area)
        // When shouldStartService is true the button starts the podcast playback service directly;
        // otherwise the click goes through a JsonResult listener.
        if (shouldStartService) {
            playBtnClickInfo.setOnClickIntent(createPodcastIntent(context))
        } else {
            playBtnClickInfo.setOnClickListener(JsonResult())
        }

        val clickArea = PagerController(R.id.iv_disallow_touch_area)
        clickArea.setOnClickListener(JsonResult())

        // Every topic item opens its own webLink through the root view. When a podcast exists, the
        // root click is added last, after the touch-area and disallow-area actions.
        val defaultClick = createClickAction(appWidgetId, R.id.default_root_rl, topic.webLink)
        if (hasPodcast(topic, isAod, showPodcastBtn)) {
            listItemInfo.addActionInfo(playBtnClickInfo, clickArea, defaultClick)
        } else {
            listItemInfo.addActionInfo(defaultClick)
        }
        listItemInfo.addViewInfo(card, itemImage, author, title, touchArea, podcastBtn, disableClickArea)
        return listItemInfo
    }

    /**
     * Builds the small counterpart of createWideCard. It uses the same theme, play-icon and click
     * rules, but has no author line and no disallow area. Its podcast controls use end margins
     * where the wide card uses start margins.
     */
    private fun createSmallCard(
        context: Context,
        isAod: Boolean,
        showPodcastBtn: Boolean,
        appWidgetId: Int,
        scale: Float,
        layoutId: Int,
        topic: CommunityItemData,
        shouldStartService: Boolean
    ): LayoutDescriptor {
        val cardTheme = if (isAod) {
            CardBean(
                R.drawable.community_aod_shape,
                topic.monoUri,
                R.color.battery_aod_color
            )
        } else {
            CardBean(
                R.drawable.quick_look_card_mode_bg,
                topic.normalUri,
                R.color.community_text_color
            )
        }

        val listItemInfo = LayoutDescriptor(layoutId)
        val padding = (context.resources.getDimension(R.dimen.community_title_padding_16) * scale).toInt()

        val small2x2RootView =
            ViewGroupView(R.id.default_root_rl).apply {
                setBackgroundResource(cardTheme.rootBackgroundResource)
            }
        val itemImage =
            ImageViewElement(R.id.iv).apply {
                val imageSize =
                    (context.resources.getDimension(R.dimen.community_photo_size_2x2_80) * scale).toInt()
                setWidth(imageSize)
                setHeight(imageSize)
                cardTheme.imageUri?.let {
                    setImageURI(it)
                }
                setMarginTop(padding)
                setMarginStart(padding)
                setMarginEnd(padding)
                setScaleType(ImageView.ScaleType.CENTER_CROP)
            }

        val title =
            TextViewElement(R.id.title).apply {
                topic.title?.let { setText(it) }
                setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.community_title_size_14) * scale
                )
                setTextColorRes   (
                    cardTheme.textColorWithColorRes
                )
                setMarginBottom(padding)
                setMarginStart(padding)
                setMarginEnd(padding)
            }
        // The icon is chosen as in createWideCard, from the cached play state of this topic id.
        val playState = CommunityTopicsCache.getPlayState(topic.id)
        val playBtnResId = if (playState == NewsState.PLAYING.ordinal) {
            if (isAod) {
                R.drawable.ic_community_podcast_pause_aod
            } else {
                R.drawable.ic_community_podcast_pause
            }
        } else if (playState == NewsState.PAUSING.ordinal) {
            if (isAod) {
                R.drawable.ic_community_podcast_play_aod
            } else {
                R.drawable.ic_community_podcast_play
            }
        } else {
            if (isAod) {
                R.drawable.ic_community_podcast_ready_aod
            } else {
                R.drawable.ic_community_podcast_ready
            }
        }
        val circleLayout = ImageViewElement(R.id.iv_podcast_controller).apply {
            val parentLpWidth = context.resources.getDimension(R.dimen.community_podcast_controller_layout_height) * scale
            val parentLpHeight = context.resources.getDimension(R.dimen.community_podcast_controller_layout_height) * scale
            setWidth(parentLpWidth.roundToInt())
            setHeight(parentLpHeight.roundToInt())
            setMarginTop(padding)
            setMarginEnd(padding)
            if (hasPodcast(topic, isAod, showPodcastBtn)) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
            if (supportsApi12(appWidgetId)) {
                setImageResource(playBtnResId)
            } else {
                setImageResource(R.drawable.ic_community_podcast_ready)
            }
        }
        val playBtnTouchInfo = ImageViewElement(R.id.iv_podcast_controller_touch_area).apply {
            val parentLpWidth = context.resources.getDimension(R.dimen.community_touch_area_size_48) * scale
            val parentLpHeight = context.resources.getDimension(R.dimen.community_touch_area_size_48) * scale
            setWidth(parentLpWidth.roundToInt())
            setHeight(parentLpHeight.roundToInt())
            setMarginTop((context.resources.getDimension(R.dimen.community_title_padding_4) * scale).roundToInt())
            setMarginEnd((context.resources.getDimension(R.dimen.community_title_padding_4) * scale).roundToInt())
            if (hasPodcast(topic, isAod, showPodcastBtn)) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
        }
        // As in the wide card, shouldStartService true gives the tap the service PendingIntent
        // from createPodcastIntent, and false gives it a JsonResult listener.
        val playBtnClickInfo = PagerController(R.id.iv_podcast_controller_touch_area)
        if (shouldStartService) {
            playBtnClickInfo.setOnClickIntent(createPodcastIntent(context))
        } else {
            playBtnClickInfo.setOnClickListener(JsonResult())
        }
        val defaultClick = createClickAction(appWidgetId, R.id.default_root_rl, topic.webLink)
        // When a podcast exists, the tap target's action comes first and the root link second;
        // without one, only the root link is registered.
        if (hasPodcast(topic, isAod, showPodcastBtn)) {
            listItemInfo.addActionInfo(playBtnClickInfo, defaultClick)
        } else {
            listItemInfo.addActionInfo(defaultClick)
        }
        listItemInfo.addViewInfo(small2x2RootView, itemImage, title, circleLayout, playBtnTouchInfo)
        return listItemInfo
    }

    /**
     * Returns true exactly when the topic has a non-null podcastUrl.
     */
    fun hasPodcast(
        communityItemData: CommunityItemData,
        isMarvalux: Boolean,
        showPodcastBtn: Boolean
    ): Boolean {
        return communityItemData.podcastUrl != null
    }

    /**
     * Fixed browser package name, set on link intents only for hosts below API level 9.
     */
    private fun getBrowserPackage(): String {
        return "com.android.chrome"
    }

    /**
     * Builds an ACTION_VIEW activity PendingIntent for the link on the given view, created with
     * appWidgetId. Host level 9 or higher leaves the package null; lower or unknown levels pin the
     * intent to getBrowserPackage.
     */
    private fun createClickAction(
        appWidgetId: Int, viewId: Int, link: String?
    ): PagerController {
        val clickInfo = PagerController(viewId)
        val hostApiLevel = hostApiLevels[appWidgetId]
        // From host API level 9 on, no browser package is forced on the intent
        val packageName = if ((hostApiLevel ?: 0) >= 9) {
            null
        } else {
            getBrowserPackage()
        }
        AppLogger.debugTagged(
            TAG,
            "getCommunityPendingIntent HostApiLevel $hostApiLevels packageName $packageName"
        )
        // Uri.parse receives the link as given. The flags start the activity in a new task and, if
        // it is already running there, close the activities above it.
        val intentData = IntentData(Intent.ACTION_VIEW, packageName, Uri.parse(link)).apply {
            setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent with this intent's
        // extras, and FLAG_IMMUTABLE stops the sender from filling in the intent.
        val pendingIntentInfo = PendingIntentInfo.factory.createActivityInfo(
            appWidgetId,
            intentData,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ).apply {
            setClickCallback(true)
        }
        clickInfo.setOnClickIntent(pendingIntentInfo)
        return clickInfo
    }

    /**
     * Targets the playback service with an explicit package, class and play action. Every podcast
     * control gets an intent built this way with request code 1000, and no topic id is placed in
     * the IntentData.
     */
    private fun createPodcastIntent(context: Context): PendingIntentInfo {
        val intentData = IntentData(
            "com.taltato.hearthstone.action.PLAY_COMMUNITY_PODCAST",
            context.packageName,
            className = "com.taltato.hearthstone.community.playservice.CommunityPodcastPlaybackService"
        )
        return PendingIntentInfo.factory.createServiceInfo(
            1000,
            intentData,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            true
        )
    }


    /**
     * Configures the indicator view through named method calls carried in the card: setCyclePlay
     * gets true, setPageCount gets the topic count, and setPageListener gets the pager's view id
     * as an int. An empty list sets a page count of 0.
     */
    private fun setupIndicator(
        cardInfo: CardInfo,
        topics: List<CommunityItemData>
    ) {
        val variousMethodsCall = CallMethodInfo(R.id.community_indicator, "setCyclePlay").apply {
            setParams(ParamInfo(BundleTypeCodes.getBooleanCode(), true))
        }
        cardInfo.addCustomInfo(variousMethodsCall)
        cardInfo.addCustomInfo(CallMethodInfo(R.id.community_indicator, "setPageCount"    ).apply { setParams(ParamInfo(BundleTypeCodes.getIntCode(),   topics.size))  })
         cardInfo.addCustomInfo(CallMethodInfo(R.id.community_indicator, "setPageListener"  ).apply { setParams(ParamInfo(BundleTypeCodes.getIntCode(),  R.id.community_viewpager)) })
    }

    /**
     * Level 12 or above enables the state-specific podcast icons. A missing entry counts as 0, so
     * the result is false.
     */
    fun supportsApi12(appWidgetId: Int): Boolean {
        val hostApiLevel = hostApiLevels[appWidgetId]
        return (hostApiLevel ?: 0) >= 12
    }

    /**
     * A null bundle is ignored, so a bundle saved earlier for the same id stays in effect.
     */
    fun putWidgetOptions(appWidgetId: Int, options: Bundle?) {
        if (options == null) {
            return
        }
        widgetOptions[appWidgetId] = options
    }

    /**
     * Replaces any level stored earlier for the same id.
     */
    fun putHostApiLevel(appWidgetId: Int, hostapiLevel: Int) {
        hostApiLevels.put(appWidgetId, hostapiLevel)
    }

    /**
     * After removal the id reads as level 0, which means the forced browser package and only the
     * ready podcast icon.
     */
    fun removeHostApiLevel(appWidgetId: Int) {
        hostApiLevels.remove(appWidgetId)
    }

    /**
     * The card builders pick this theme for each item from isAod. imageUri may be null, in which
     * case the item's image is left unset.
     */
    data class CardBean(
        val rootBackgroundResource: Int,
        val imageUri: Uri?,
        val textColorWithColorRes: Int,
    )
}
