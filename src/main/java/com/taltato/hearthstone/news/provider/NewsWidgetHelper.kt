/*
 * Builds the remote-view description (a CardInfo) for the 2x2 news podcast widget, either as a
 * full build through buildCardInfo or as a lighter state refresh through partialUpdateUI. Both
 * paths scale every dimension by the widget width relative to 172dp. Both also persist the
 * incoming state to PodcastRepository on an IO coroutine when it differs, toggle the unread dot,
 * and drive the line view by method name through runMethod, picking the calls from the NewsState
 * ordinal. The full build also sizes the container, registers the ready-animation callback and
 * schedule config, and attaches the click action. The partial path adds only the dot and the line,
 * and the remaining public functions are thin wrappers over these paths and createCardInfo.
 */
package com.taltato.hearthstone.news.provider

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.view.View
import app.card.CardInfo
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.ImageViewElement
import app.player.IntentData
import app.player.JsonResult
import app.player.PagerController
import app.player.PendingIntentInfo
import app.news.util.NewsUtil.dpToPx
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.bean.NewsState.DEFAULT
import com.taltato.news_service.bean.NewsState.ENDED
import com.taltato.news_service.bean.NewsState.PAUSING
import com.taltato.news_service.bean.NewsState.PLAYING
import com.taltato.news_service.bean.NewsState.READY
import com.taltato.news_service.bean.NewsState.UNREAD
import com.taltato.news_service.database.PodcastRepository
import kotlinx.coroutines.launch
import unnamed.AppDispatchers
import kotlin.math.roundToInt

object NewsWidgetHelper {

    /**
     * Produces a complete CardInfo for one widget instance. The tempPodcast default is read from
     * PodcastRepository on each call, so a caller that passes nothing gets the podcast current at
     * that moment. state must be a valid NewsState ordinal, because the entries lookup in the
     * debug log throws for any other value.
     */
    fun buildCardInfo(
        context: Context, widgetId: Int, newOptions: Bundle?,
        state: Int,
        tempPodcast: NewsPodcast? = PodcastRepository.getCurrentPodcast(),
        entry: Boolean = false
    ): CardInfo {

        // Fire-and-forget: the write runs on the IO dispatcher and may finish after this method
        // returns, so the CardInfo built below never waits on it or reads it back.
        AppDispatchers.io().launch {
            if (state != PodcastRepository.getNewsState()) {
                PodcastRepository.setNewsState(state, context)
            }
        }

        // A null bundle yields 0 for both sizes, and Bundle.getInt also returns 0 for a missing
        // key. A zero width makes every scaled size 0, and a zero on either side skips container
        // sizing.
        val height = newOptions?.getInt("height") ?: 0
        val width = newOptions?.getInt("width") ?: 0

        CardLabLogger.infoTagged(
            "CardInfoHelper",
            "Widget Id = $widgetId, height = $height, width = $width, state: $state, $tempPodcast"
        )

        CardLabLogger.debugTagged("CardInfoHelper", "buildCardInfo: state: ${NewsState.entries[state].name}")
        // Logs the repository's current podcast, which can differ from the tempPodcast argument
        // when a caller passed its own.
        CardLabLogger.debugTagged("CardInfoHelper", "buildCardInfo: tempPodcast: ${PodcastRepository.getCurrentPodcast()}")
        CardLabLogger.debugTagged("CardInfoHelper", "buildCardInfo: current id: ${tempPodcast?.id}")
        CardLabLogger.debugTagged("CardInfoHelper", "buildCardInfo: current start progress: ${tempPodcast?.startProgress}")
        CardLabLogger.debugTagged("CardInfoHelper", "buildCardInfo: current left duration: ${tempPodcast?.leftDuration}")

        val cardInfo = createCardInfo(context)
        buildLayout(width, context, entry, height, state, tempPodcast, cardInfo)
        return cardInfo
    }

    private fun buildLayout(
        width: Int,
        context: Context,
        entry: Boolean,
        height: Int,
        state: Int,
        tempPodcast: NewsPodcast?,
        cardInfo: CardInfo
    ) {
        // Scale factor of the actual width against the 172dp design width. For example, a width
        // equal to dpToPx(172) gives 1, so the left padding is dpToPx(6); half that width gives
        // 0.5 and dpToPx(3). Each dimension below passes through dpToPx again after scaling.
        val widthFactor = width.toFloat() / dpToPx(context, 172f)

        // left & right
        val leftPaddingPx = dpToPx(context, 6f * widthFactor).roundToInt()
        val spaceBetweenPx = dpToPx(context, 4f * widthFactor).roundToInt()
        val lineHeightPx = dpToPx(context, 15f * widthFactor).roundToInt()
        val lineGapPx = dpToPx(context, 11f * widthFactor).roundToInt()

        // progressbar
        val progressBarWidthPx = dpToPx(context, 100f * widthFactor).roundToInt()
        // Used as both the right and the top margin of the unread dot.
        val rightPaddingPx = dpToPx(context, 16f * widthFactor).roundToInt()
        val dotWHPx = dpToPx(context, 6f * widthFactor).roundToInt()

        val container = BaseView(R.id.container_news_2x2)

        // The container size is forced only when both sizes are known; otherwise the layout keeps
        // its own size.
        if (height != 0 && width != 0) {
            container.setHeight(height)
            container.setWidth(width)
        }

        val dotElement = ImageViewElement(R.id.iv_news_unread_dot)
        dotElement.setWidth(dotWHPx)
        dotElement.setHeight(dotWHPx)
        dotElement.setMarginRight(rightPaddingPx)
        dotElement.setMarginTop(rightPaddingPx)
        dotElement.setImageResource(R.drawable.ic_news_unread)

        // The dot shows only in UNREAD; every other state hides it, including an ordinal that
        // matches no branch below.
        if (state == NewsState.UNREAD.ordinal) {
            dotElement.setVisibility(View.VISIBLE)
        } else {
            dotElement.setVisibility(View.GONE)
        }

        val lineElement = BaseView(R.id.lv_news)
        // Width and height take the same value, so the line view is square.
        lineElement.setWidth(progressBarWidthPx)
        lineElement.setHeight(progressBarWidthPx)

        // set animation finish listener
        lineElement.runMethod(
            "setReadyAnimationFinishListener"
        )

        // Left and right padding both take leftPaddingPx; the last two arguments are the spacing
        // and the per-line height.
        lineElement.runMethod(
            "setLineViewConfig",
            Pair(Int::class.java, leftPaddingPx),
            Pair(Int::class.java, leftPaddingPx),
            Pair(Int::class.java, spaceBetweenPx),
            Pair(Int::class.java, lineHeightPx)
        )

        lineElement.runMethod(
            "setEachLineVertical",
            Pair(Int::class.java, lineGapPx),
            Pair(Int::class.java, spaceBetweenPx)
        )

        // DEFAULT, READY and UNREAD reset progress after setting their look. PLAYING and PAUSING
        // restore progress from the podcast only when one is present. ENDED clears progress before
        // setting its line state. An ordinal matching none of the six leaves the line without any
        // state call.
        if (state == DEFAULT.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 272))
            resetLineProgress(lineElement)
        } else if (state == READY.ordinal) {
            // 1500L is passed as the ready animation length, and the finish colour is resolved
            // from resources at build time.
            lineElement.runMethod(
                "startReadyAnimation",
                Pair(Long::class.java, 1500L),
                Pair(
                    Int::class.java,
                    context.getColor(R.color.news_progressbar_finish_color)
                )
            )
            resetLineProgress(lineElement)
        } else if (state == UNREAD.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            resetLineProgress(lineElement)
        } else if (state == PLAYING.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            // With a null podcast, PLAYING only sets the line state and leaves progress as the
            // view already has it.
            tempPodcast?.let { playLine(lineElement, it) }
        } else if (state == PAUSING.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            tempPodcast?.let { pauseLine(lineElement, it) }
        } else if (state == ENDED.ordinal) {
            clearLineProgress(lineElement)
            lineElement.runMethod("setLineState", Pair(Int::class.java, 274))
        }

        cardInfo.addViews(container, dotElement, lineElement)
        cardInfo.addCustomInfo(
            CallMethodInfo(R.id.lv_news, "setReadyAnimationFinishListener").apply {
                setCallback("animationListener", null)
            }
        )
        // Only the full build attaches this BroadcastConfig with notifyViewResumed as schedule
        // info.
        cardInfo.setScheduleInfo(BroadcastConfig().apply {
            notifyViewResumed()
        })
        // The click action is added last, after the views and the custom info.
        cardInfo.appendActionInfo(context, entry)
    }

    /**
     * Progress call with index 0, value 1.0 and the animate flag false; DEFAULT, READY and UNREAD
     * use it.
     */
    private fun resetLineProgress(lineElement: BaseView) {
        lineElement.runMethod(
            "setLineProgress", Pair(Int::class.java, 0),
            Pair(
                Double::class.java, 1.0
            ), Pair(Boolean::class.java, false))
    }

    /**
     * Same call as resetLineProgress but with index 7 and value 0.0; ENDED calls it before setting
     * its line state.
     */
    private fun clearLineProgress(lineElement: BaseView) {
        lineElement.runMethod(
            "setLineProgress", Pair(Int::class.java, 7), Pair(
                Double::class.java, 0.0
            ), Pair(Boolean::class.java, false)
        )
    }

    /**
     * Attaches the tap behaviour to the whole container. With entry true the tap fires a
     * PendingIntent to the playback service; otherwise a JsonResult listener is set. Exactly one
     * of the two is set per call.
     */
    fun CardInfo.appendActionInfo(context: Context, entry: Boolean) {

        CardLabLogger.debugTagged("CardInfoHelper", "appendActionInfo: startService: $entry")

        val pagerAction = PagerController(R.id.container_news_2x2)

        if (entry) {
            pagerAction.setOnClickIntent(getPlayIntent(context))
        } else {
            val jsonAction = JsonResult()
            pagerAction.setOnClickListener(jsonAction)
        }

        addActions(pagerAction)
    }

    private fun getPlayIntent(context: Context): PendingIntentInfo {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 100 and replaces its extras
        // when it is created again. FLAG_IMMUTABLE stops the receiving side from changing the
        // intent. The target service is named by explicit class name within this package.
        return PendingIntentInfo.factory.create(
            100,
            IntentData(
                "com.taltato.hearthstone.action.PLAY_PODCAST",
                context.packageName,
                className = "com.taltato.news_service.playservice.NewsPodcastPlaybackService"
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            true
        )
    }

    /**
     * Refreshes only the dot and the line of an existing card for a new state, without container
     * size, callbacks, schedule info or actions. extras must carry the width, because a missing
     * key reads as 0 and collapses every scaled size to 0.
     */
    fun CardInfo.partialUpdateUI(context: Context, extras: Bundle, state: Int, tempPodcast: NewsPodcast?) {
        CardLabLogger.debugTagged("CardInfoHelper", "partialUpdateUI: state: ${NewsState.values()[state].name}")
        CardLabLogger.debugTagged("CardInfoHelper", "partialUpdateUI: current id: ${tempPodcast?.id}")
        CardLabLogger.debugTagged("CardInfoHelper", "partialUpdateUI: current start progress: ${tempPodcast?.startProgress}")
        CardLabLogger.debugTagged("CardInfoHelper", "partialUpdateUI: current left duration: ${tempPodcast?.leftDuration}")

        // reset an out-of-range podcast id
        if ((tempPodcast?.id ?: -1) > 8) {
            tempPodcast?.id = -1
        }

        // A negative leftDuration in PLAYING or PAUSING aborts the whole update, before the state
        // is persisted and before any view is added. For example, leftDuration -5 with PLAYING
        // returns an untouched card. A null podcast counts as 0 and passes.
        if ((tempPodcast?.leftDuration ?: 0L) < 0L && state in listOf(PLAYING.ordinal, PAUSING.ordinal)) {
            CardLabLogger.debugTagged("CardInfoHelper", "partialUpdateUI: update UI with unreasonable value, return")
            return
        }

        val widthFactor = extras.getInt("width").toFloat() / dpToPx(context, 172f)

        // left & right
        val leftPaddingPx = dpToPx(context, 6f * widthFactor).roundToInt()
        val spaceBetweenPx = dpToPx(context, 4f * widthFactor).roundToInt()
        val lineHeightPx = dpToPx(context, 15f * widthFactor).roundToInt()

        val lineGapPx = dpToPx(context, 11f * widthFactor).roundToInt()

        // Equal in value to spaceBetweenPx (4dp scaled), which matches the second argument
        // buildLayout passes to setEachLineVertical.
        val rightPaddingPx = dpToPx(context, 4f * widthFactor).roundToInt()

        AppDispatchers.io().launch {
            if (state != PodcastRepository.getNewsState()) {
                PodcastRepository.setNewsState(state, context)
            }
        }

        // No size or margins are set here, unlike in buildLayout, so only the dot's visibility
        // changes in this update.
        val dotElement = ImageViewElement(R.id.iv_news_unread_dot)

        if (state == UNREAD.ordinal) {
            dotElement.setVisibility(View.VISIBLE)
        } else {
            dotElement.setVisibility(View.GONE)
        }

        val lineElement = BaseView(R.id.lv_news)

        lineElement.runMethod(
            "setLineViewConfig",
            Pair(Int::class.java, leftPaddingPx),
            Pair(Int::class.java, leftPaddingPx),
            Pair(Int::class.java, spaceBetweenPx),
            Pair(Int::class.java, lineHeightPx)
        )

        lineElement.runMethod(
            "setEachLineVertical",
            Pair(Int::class.java, lineGapPx),
            Pair(Int::class.java, rightPaddingPx)
        )

        if (state == DEFAULT.ordinal) {
            // Only the partial path cancels a running line animation on DEFAULT; buildLayout has
            // no such call.
            lineElement.runMethod("cancelLineAnimation")
            lineElement.runMethod("setLineState", Pair(Int::class.java, 272))
            resetLineProgress(lineElement)
        } else if (state == READY.ordinal) {
            lineElement.runMethod(
                "startReadyAnimation",
                Pair(Long::class.java, 1500L),
                Pair(
                    Int::class.java,
                    context.getColor(R.color.news_progressbar_finish_color)
                )
            )
            resetLineProgress(lineElement)
        } else if (state == UNREAD.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            resetLineProgress(lineElement)
        } else if (state == PLAYING.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            tempPodcast?.let { playLine(lineElement, it) }
        } else if (state == PAUSING.ordinal) {
            lineElement.runMethod("setLineState", Pair(Int::class.java, 273))
            tempPodcast?.let { pauseLine(lineElement, it) }
        } else if (state == ENDED.ordinal) {
            clearLineProgress(lineElement)
            lineElement.runMethod("setLineState", Pair(Int::class.java, 274))
        }

        // Only the dot and the line are added; the container is left out of the partial update.
        addViews(dotElement, lineElement)
    }

    /**
     * Sets the line with index tempPodcast.id to startProgress with the animate flag true, then
     * animates it from startProgress to 1 over leftDuration. For example, startProgress 0.25 with
     * leftDuration 6000 runs the remaining three quarters across 6000 of the units the view uses.
     */
    private fun playLine(lineElement: BaseView, tempPodcast: NewsPodcast) {
        lineElement.runMethod(
            "setLineProgress", Pair(Int::class.java, tempPodcast.id), Pair(
                Double::class.java, tempPodcast.startProgress
            ), Pair(Boolean::class.java, true)
        )
        lineElement.runMethod(
            "startLineAnimation",
            Pair(Int::class.java, tempPodcast.id),
            Pair(Double::class.java, tempPodcast.startProgress.toFloat()),
            Pair(Double::class.java, 1f),
            Pair(
                Long::class.java,
                tempPodcast.leftDuration
            )
        )
    }

    /**
     * Shows the complement of startProgress without animation and then pauses; for example,
     * startProgress 0.3 sets 0.7 on line tempPodcast.id.
     */
    private fun pauseLine(lineElement: BaseView, tempPodcast: NewsPodcast) {
        lineElement.runMethod(
            "setLineProgress", Pair(Int::class.java, tempPodcast.id), Pair(
                Double::class.java, 1 - tempPodcast.startProgress
            ), Pair(Boolean::class.java, false)
        )
        lineElement.runMethod("pauseLineAnimation")
    }

    /**
     * Thin entry points: buildInfo makes an empty card, and fill adds only the click action.
     * fillState runs the partial update, and buildInfoFor runs the full build with the
     * repository's current podcast.
     */
    fun buildInfo(context: Context): CardInfo = createCardInfo(context)
    fun fill(info: CardInfo, context: Context, entry: Boolean) = info.appendActionInfo(context, entry)
    fun fillState(info: CardInfo, context: Context, extras: Bundle, state: Int, tempPodcast: NewsPodcast?) =
        info.partialUpdateUI(context, extras, state, tempPodcast)
    fun buildInfoFor(context: Context, widgetId: Int, newOptions: Bundle?, state: Int, needStartService: Boolean) =
        buildCardInfo(context, widgetId, newOptions, state, entry = needStartService)

    /**
     * Each card points at the widget_news_2x2 layout, this app's package name (or "unknown" if it
     * is null) and the fixed news authority string.
     */
    fun createCardInfo(context: Context): CardInfo {
        return CardInfo(
            R.layout.widget_news_2x2,
            context.packageName ?: "unknown",
            "com.taltato.hearthstone.authority.news"
        )
    }
}
