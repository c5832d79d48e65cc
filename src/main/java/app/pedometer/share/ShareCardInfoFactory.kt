/*
 * Builds remote card descriptions for a shared pedometer widget and sends them through
 * CardWidgetManager as full or partial updates. initBrareFen is the main entry point. It loads
 * stored pedometer and sticker data and builds two cache keys. When both keys match what was last
 * pushed for that widget id, it stops there. Otherwise it picks a card by pageState: a reach-goal
 * frame animation followed by the normal three-page pager, a no-permission text card, the normal
 * pager, or only one pager page when just the sticker key changed. refreshWidgetOnProgress and
 * partlyUpdateWidgetForAnimWalking redraw only the first page when today's percent rises, and
 * every builder scales its views by the widget size divided by 172.
 */
package app.pedometer.share

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.delay
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import app.intent.BundleTypeCodes
import app.pedometer.PedometerInfoRepository
import app.pedometer.SharedPedometerPrefs
import app.pedometer2.PedometerCenter
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.ConstraintLayoutView
import app.player.ImageViewElement
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.ParamInfo
import app.player.AnimDrawableInfo
import app.player.StickerViewElement
import app.player.TextViewElement
import app.player.ViewGroupView
import app.player.ViewPagerView
import kotlinx.coroutines.flow.first
import com.google.gson.Gson
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.ShareCardInfoConfig
import com.taltato.hearthstone.pedometer.bean.WalkingData
import com.taltato.hearthstone.pedometer.db.SharePedometerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.photo.utils.DateUtils
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap

object ShareCardInfoFactory {

    private const val TAG = "ShareCardInfoFactory"
    /**
     * Authority handed to every CardInfo built in this object, so all cards here share it.
     */
    private const val ShareCardAuthority = "com.taltato.hearthstone.authority.pedometer"
    /**
     * Delay between pushing the frame-animation card and pushing the normal card over it in
     * initBrareFen.
     */
    private const val FRAME_ANIM_DELAY_DURATION_MS = 2550L

    /**
     * Last full-state key pushed for each widget id, written at the end of initBrareFen. It lives
     * only in memory, so after a process restart the first call finds no entry and always
     * rebuilds.
     */
    private val lastStateKeys = ConcurrentHashMap<Int, String>()
    /**
     * Last sticker key for each widget id. It is compared separately from lastStateKeys, which
     * lets initBrareFen tell a sticker-only change from any other change.
     */
    private val lastPartKeys = ConcurrentHashMap<Int, String>()

    /**
     * Turns WalkingData and the month step list into the JSON strings that the remote views
     * receive through their bindData and updateShapes calls.
     */
    val gson by lazy { Gson() }
    /**
     * Formats step counts with thousands grouping and no fraction digits, using the default
     * locale's symbols. For example, 12345 becomes 12,345 where the grouping separator is a comma.
     */
    val stepFormat by lazy {
        DecimalFormat().apply { applyPattern("#,###") }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Builds the card shown while the goal-reached frame animation plays. The image is scaled from
     * a 96 by 28 design on a 172 base. Only type 2 gets the animation drawable as background.
     */
    private fun buildAnimCardInfo(
        context: Context,
        widgetBundle: Bundle?,
        widgetId: Int,
        type: Int,
    ): CardInfo {
        // Bundle.getInt gives 0 for a missing key, and the elvis covers a null bundle, so 0 here
        // means the size is unknown.
        val widgetHeight = widgetBundle?.getInt("height")
            ?: 0
        val widgetWidth = widgetBundle?.getInt("width")
            ?: 0
        val finalHeight: Int
        val finalWidth: Int

        // If either dimension is unknown, the stored widget bundle is read instead. A null stored
        // bundle leaves the first values, which may still be 0.
        if (widgetWidth == 0 || widgetHeight == 0) {
            val bundle =
                CardWidgetManager.obtain(context).getWidgetBundle(widgetId)
            finalHeight = bundle?.getInt("height") ?: widgetHeight
            finalWidth = bundle?.getInt("width") ?: widgetWidth
        } else {
            finalHeight = widgetHeight
            finalWidth = widgetWidth
        }

        // Worked example: a 344 by 344 widget gives ratios of 2, so the image becomes 192 by 56. A
        // width of 0 gives a ratio of 0 and a zero-sized image.
        val widthRadio = finalWidth.toFloat() / 172F
        val heightRadio = finalHeight.toFloat() / 172F
        val cardInfo =
            CardInfo(
                R.layout.share_pedometer_anim,
                context.packageName,
                ShareCardAuthority,
            )

        val base =
            ViewGroupView(
                R.id.pedometer_anim_iv,
            )
            // The sizes are applied only when both are known. Otherwise the layout's own size
            // stays.
            if (finalHeight != 0 && finalWidth != 0){
                base.setHeight(finalHeight)
                base.setWidth(finalWidth)
            }

        val imageViewElement =
            ImageViewElement(
                R.id.pedometer_anim_iv,
            )
        imageViewElement.setWidth((widthRadio * 96F).toInt())
        imageViewElement.setHeight((heightRadio * 28F).toInt())

        // Any type other than 2 leaves the image without the reach-goal frame animation.
        if (type == 2) {
            imageViewElement.setBackgroundResource(R.drawable.pedometer_reach_goal_frame_anim)
        }

        // The drawable info is marked to play once and started before it is attached to the image
        // element.
        val drawable =
            AnimDrawableInfo().apply {
                setPlayOnce(true)
                start()
            }
        imageViewElement.setAnimationDrawable(drawable)

        cardInfo.addViews(base, imageViewElement)
        return cardInfo
    }

    /**
     * Builds the card for pageState 1: a single text view. Its size is resolved the same way as in
     * buildAnimCardInfo, and its text size is scaled from 20px at a 172-wide base.
     */
    private fun buildNoPermissionCardInfo(
        context: Context,
        widgetBundle: Bundle?,
        widgetId: Int,
    ): CardInfo {
        CardLabLogger.debugTagged(TAG, "buildNoPermissionCardInfo widgetId $widgetId")
        val widgetHeight = widgetBundle?.getInt("height")
            ?: 0
        val widgetWidth = widgetBundle?.getInt("width")
            ?: 0
        val finalHeight: Int
        val finalWidth: Int

        if (widgetWidth == 0 || widgetHeight == 0) {
            val bundle =
                CardWidgetManager.obtain(context).getWidgetBundle(widgetId)
            finalHeight = bundle?.getInt("height") ?: widgetHeight
            finalWidth = bundle?.getInt("width") ?: widgetWidth
        } else {
            finalHeight = widgetHeight
            finalWidth = widgetWidth
        }

        val widthRadio = finalWidth.toFloat() / 172F
        val cardInfo =
            CardInfo(
                R.layout.share_pedometer_no_permission,
                context.packageName,
                ShareCardAuthority,
            )

        val textView2 =
            TextViewElement(
                R.id.no_permission_txt,
            )
        // Size and visibility are set only when both dimensions are known. The text size below is
        // applied either way, and a width of 0 makes it 0px.
        if (finalHeight != 0 && finalWidth != 0) {
            textView2.setHeight(finalHeight)
            textView2.setWidth(finalWidth)
            textView2.setVisibility(View.VISIBLE)
        }
        textView2.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 20F * widthRadio)
        cardInfo.addViews(textView2)
        return cardInfo
    }

    /**
     * Builds the full pager card with three pages: walking progress, step figures, and the month
     * calendar. It also adds a page indicator, a pager callback, and a schedule that refreshes the
     * card at the next day boundary.
     */
    private fun buildNormalCardInfo(
        context: Context,
        widgetId: Int,
        widgetBundle: Bundle?,
        config: ShareCardInfoConfig,
    ): CardInfo {
        CardLabLogger.debugTagged(TAG, "buildNormalCardInfo widgetId $widgetId, isHideStickerSwitchOff ${config.isHideStickerSwitchOff}, stickInfos ${config.stickInfos}")
        val widgetHeight = widgetBundle?.getInt("height")
            ?: 0
        val widgetWidth = widgetBundle?.getInt("width")
            ?: 0
        val finalHeight: Int
        val finalWidth: Int

        if (widgetWidth == 0 || widgetHeight == 0) {
            val bundle =
                CardWidgetManager.obtain(context).getWidgetBundle(widgetId)
            finalHeight = bundle?.getInt("height") ?: widgetHeight
            finalWidth = bundle?.getInt("width") ?: widgetWidth
        } else {
            finalHeight = widgetHeight
            finalWidth = widgetWidth
        }

        // Both ratios go to the walking page. The step-figures and calendar pages use only the
        // width ratio.
        val widthRadio = finalWidth.toFloat() / 172F
        val heightRadio = finalHeight.toFloat() / 172F

        val cardInfo =
            CardInfo(
                R.layout.share_pedometer_normal,
                context.packageName,
                ShareCardAuthority,
            )

        val base =
            ViewGroupView(
                R.id.pedometer_container,
            )
        if (finalHeight != 0 && finalWidth != 0){
            base.setHeight(finalHeight)
            base.setWidth(finalWidth)
        }

        // The pager is pinned to all four parent edges. The indicator below is pinned to top,
        // bottom and end, which centres it vertically on the end side.
        val pagerLayout =
            ConstraintLayoutView(
                R.id.pedometer_viewpager,
            )
        pagerLayout.setBottomToBottom(ConstraintLayout.LayoutParams.PARENT_ID)
        pagerLayout.setTopToTop(ConstraintLayout.LayoutParams.PARENT_ID)
        pagerLayout.setStartToStart(ConstraintLayout.LayoutParams.PARENT_ID)
        pagerLayout.setEndToEnd(ConstraintLayout.LayoutParams.PARENT_ID)

        val indicatorView = ConstraintLayoutView(R.id.pedometer_page_indicator)
        indicatorView.setBottomToBottom(ConstraintLayout.LayoutParams.PARENT_ID)
        indicatorView.setTopToTop(ConstraintLayout.LayoutParams.PARENT_ID)
        indicatorView.setEndToEnd(ConstraintLayout.LayoutParams.PARENT_ID)
        indicatorView.setVisibility(View.VISIBLE)

        val viewPager2 = ViewPagerView(R.id.pedometer_viewpager)
        val itemViewInfoList = ArrayList<LayoutDescriptor>()
        // Pages are added in a fixed order, so indexes 0, 1 and 2 line up with sticker ids "0",
        // "1" and "2". A page with no matching id gets its sticker hidden.
        itemViewInfoList.add(
            getPage1ItemViewInfo(
                config.isHideStickerSwitchOff,
                widthRadio,
                heightRadio,
                config.shareWalkingData,
                config.stickInfos?.firstOrNull { it.id == "0" },
            ),
        )
        itemViewInfoList.add(
            getPage2ItemViewInfo(
                config.isHideStickerSwitchOff,
                widthRadio,
                config.stepsData,
                config.stickInfos?.firstOrNull { it.id == "1" },
            ),
        )
        itemViewInfoList.add(
            getPage3ItemViewInfo(
                config.isHideStickerSwitchOff,
                widthRadio,
                config.stepsData,
                config.stickInfos?.firstOrNull { it.id == "2" },
            ),
        )
        viewPager2.setAdapterData(itemViewInfoList)


        // The pager opens on the stored page position unless a sticker page was given and stickers
        // are shown. For example, stickerPage 1 with the switch off opens index 1, the
        // step-figures page.
        if (config.stickerPage == -1 || config.isHideStickerSwitchOff) {
            viewPager2.setCurrentItem(item = config.currentPosition)
        } else {
            viewPager2.setCurrentItem(item = config.stickerPage)
        }


        cardInfo.addViews(
            base,
            pagerLayout,
            indicatorView,
            viewPager2,
        )

        // The indicator is asked to call setPageListener with the pager's view id passed as an int
        // parameter. This call is attached to the card as custom info at the end.
        val callMethodInfo =
            CallMethodInfo(
                R.id.pedometer_page_indicator,
                "setPageListener",
            ).apply {
                setParams(ParamInfo(BundleTypeCodes.getIntCode(), R.id.pedometer_viewpager))
            }
        // Registers the page callback with a null argument, and the controller is added as a card
        // action.
        val pagerController =
            PagerController(
                R.id.pedometer_viewpager,
            ).apply {
                registerPageCallback(null)
            }
        cardInfo.addActions(pagerController)

        // The update period is computed once, when the card is built. For example, a card built at
        // 23:00 gets 61 minutes.
        val broadcastConfig =
            BroadcastConfig().apply {
                notifyViewResumed()
                notifyViewStopped()
                setUpdatePeriodMinutes(getMinutesToNextDay())
            }

        cardInfo.setScheduleInfo(broadcastConfig)

        cardInfo.addCustomInfo(callMethodInfo)
        return cardInfo
    }

    /**
     * Builds a partial update that replaces only the pager page at index stickerPage. A value of 0
     * gives the walking page, 1 the step figures, and any other value the calendar. initBrareFen
     * calls this only when just the sticker key changed and stickerPage is not -1.
     */
    private fun buildSingleStickerCardInfo(
        context: Context,
        widgetId: Int,
        widgetBundle: Bundle?,
        config: ShareCardInfoConfig,
    ): CardInfo {
        val widgetHeight = widgetBundle?.getInt("height")
            ?: 0
        val widgetWidth = widgetBundle?.getInt("width")
            ?: 0
        val finalHeight: Int
        val finalWidth: Int

        if (widgetWidth == 0 || widgetHeight == 0) {
            val bundle =
                CardWidgetManager.obtain(context).getWidgetBundle(widgetId)
            finalHeight = bundle?.getInt("height") ?: widgetHeight
            finalWidth = bundle?.getInt("width") ?: widgetWidth
        } else {
            finalHeight = widgetHeight
            finalWidth = widgetWidth
        }

        val widthRadio = finalWidth.toFloat() / 172F
        val heightRadio = finalHeight.toFloat() / 172F
        val cardInfo =
            CardInfo(
                R.layout.share_pedometer_normal,
                context.packageName,
                ShareCardAuthority,
            )

        val itemViewInfo: LayoutDescriptor
        val pager = ViewPagerView(R.id.pedometer_viewpager)
        val stickerPage = config.stickerPage
        if (config.stickerPage == 0) {
            itemViewInfo =
                getPage1ItemViewInfo(
                    config.isHideStickerSwitchOff,
                    widthRadio,
                    heightRadio,
                    config.shareWalkingData,
                    stickerInfo = config.stickInfos?.firstOrNull { it.id == "0" },
                )
        } else if (config.stickerPage == 1) {
            itemViewInfo =
                getPage2ItemViewInfo(
                    config.isHideStickerSwitchOff,
                    widthRadio,
                    config.stepsData,
                    stickerInfo = config.stickInfos?.firstOrNull { it.id == "1" },
                )
        } else {
            itemViewInfo =
                getPage3ItemViewInfo(
                    config.isHideStickerSwitchOff,
                    widthRadio,
                    config.stepsData,
                    stickerInfo = config.stickInfos?.firstOrNull { it.id == "2" },
                )
        }
        // The page is placed at stickerPage itself, so the index used for the content and the slot
        // it fills are the same value.
        pager.setItemView(stickerPage, itemViewInfo)
        // Scrolls smoothly to the stored position only while stickers are shown. With stickers
        // hidden, no scroll is requested.
        if (!config.isHideStickerSwitchOff) {
            pager.setCurrentItemSmooth(item = config.currentPosition, smoothScroll = true)
        }
        cardInfo.addViews(pager)
        return cardInfo
    }

    /**
     * Describes the walking page as a series of method calls on the walking view, added in this
     * order: width ratio, height ratio, the two colors, then bindData with the WalkingData as
     * JSON.
     */
    private fun getPage1ItemViewInfo(
        isHideStickerSwitchOff: Boolean,
        widthRadio: Float,
        heightRadio: Float,
        shareWalkingData: WalkingData,
        stickerInfo: DaldaLioStickerInfo?,
    ): LayoutDescriptor {
        CardLabLogger.debugTagged(TAG, "getPage1ItemViewInfo stickerInfo $stickerInfo")
        val item = LayoutDescriptor(R.layout.item_share_pedometer_page1)
        // The ratio calls pass floats. The two color calls pass color resource ids as ints, not
        // resolved color values.
        val callMethodInfo1 =
            CallMethodInfo(
                R.id.share_walking_view,
                "setWidthRatio",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getFloatCode(), widthRadio)) }
        item.addCustomInfo(callMethodInfo1)
        val callMethodInfo2 =
            CallMethodInfo(
                R.id.share_walking_view,
                "setHeightRatio",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getFloatCode(), heightRadio)) }
        item.addCustomInfo(callMethodInfo2)
        val callMethodInfo3 =
            CallMethodInfo(
                R.id.share_walking_view,
                "setLeftCircleColor",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getIntCode(), R.color.pedometer_walking_circle_color)) }
        item.addCustomInfo(callMethodInfo3)
        val callMethodInfo4 =
            CallMethodInfo(
                R.id.share_walking_view,
                "setRightDotColor",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getIntCode(), R.color.pedometer_walking_dot_color)) }
        item.addCustomInfo(callMethodInfo4)
        val callMethodInfo5 =
            CallMethodInfo(
                R.id.share_walking_view,
                "bindData",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getStringCode(), gson.toJson(shareWalkingData))) }
        item.addCustomInfo(callMethodInfo5)

        val walkingSticker =
            StickerViewElement(
                R.id.walking_sticker,
            )
        // A sticker is visible only when one matches this page and the hide switch is off. With no
        // matching sticker, it is always hidden.
        if (stickerInfo != null) {
            walkingSticker.setSticker(stickerInfo.transformToShareStickerInfo())
            walkingSticker.setStickerVisible(!isHideStickerSwitchOff)
        } else {
            walkingSticker.setStickerVisible(false)
        }
        item.addViewInfo(walkingSticker)
        return item
    }

    /**
     * Describes the step-figures page: today's steps and the seven-day average, each with a
     * percent label. Values are scaled from 30px and labels from 11px at a 172-wide base.
     */
    private fun getPage2ItemViewInfo(
        isHideStickerSwitchOff: Boolean,
        widthRadio: Float,
        widgetInfo: PedometerWidgetInfo,
        stickerInfo: DaldaLioStickerInfo?,
    ): LayoutDescriptor {
        CardLabLogger.debugTagged(TAG, "getPage2ItemViewInfo stickerInfo $stickerInfo")
        val item = LayoutDescriptor(R.layout.item_share_pedometer_page2)
        val todayStepValue =
            TextViewElement(
                R.id.today_steps_value_txt,
            )
        // When stepsInfo is null, the count shows as 0.
        todayStepValue.setText(
            stepFormat.format(
                widgetInfo.stepsInfo?.todaySteps ?: 0,
            ),
        )
        todayStepValue.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 30F * widthRadio)

        val todayStepDes =
            TextViewElement(
                R.id.today_steps_des_txt,
            )
        todayStepDes.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 11F * widthRadio)
        // The percent appears only when today's steps are above 0. For example, 0 steps leaves the
        // label empty instead of showing 0%.
        val percentText = if ((widgetInfo.stepsInfo?.todaySteps ?: 0) > 0) {
            widgetInfo.stepsInfo?.let { "${it.todayPercent}%" } ?: ""
        } else {
            ""
        }

        val percentTxt =
            TextViewElement(
                R.id.today_steps_reach_percent_txt,
            )
        percentTxt.setText(percentText)
        percentTxt.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 11F * widthRadio)

        val sevenDayValue =
            TextViewElement(
                R.id.seven_day_average_value_txt,
            )
        sevenDayValue.setText(
            stepFormat.format(
                widgetInfo.stepsInfo?.sevenDayAverageSteps ?: 0,
            ),
        )
        sevenDayValue.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 30F * widthRadio)

        val sevenDayDesTxt =
            TextViewElement(
                R.id.seven_day_average_des_txt,
            )
        sevenDayDesTxt.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 11F * widthRadio)
        // The seven-day label follows the same rule, keyed on the average. stepsInfo is non-null
        // whenever the average is above 0, so the percent inside is read from real data.
        val sevenDayPercent = if ((widgetInfo.stepsInfo?.sevenDayAverageSteps ?: 0) > 0) {
            "${widgetInfo.stepsInfo?.sevenDayAveragePercent}%"
        } else {
            ""
        }
        val sevenDayPercentTxt =
            TextViewElement(
                R.id.seven_day_average_reach_percent_txt,
            )
        sevenDayPercentTxt.setText(sevenDayPercent)
        sevenDayPercentTxt.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, 11F * widthRadio)
        val digitalSticker =
            StickerViewElement(
                R.id.digital_sticker,
            )
        // The sticker visibility follows the same rule as the walking page, for the sticker with
        // id "1".
        if (stickerInfo != null) {
            digitalSticker.setSticker(stickerInfo.transformToShareStickerInfo())
            digitalSticker.setStickerVisible(!isHideStickerSwitchOff)
        } else {
            digitalSticker.setStickerVisible(false)
        }

        item.addViewInfo(
            digitalSticker,
            todayStepValue,
            todayStepDes,
            percentTxt,
            sevenDayValue,
            sevenDayDesTxt,
            sevenDayPercentTxt,
        )
        return item
    }

    /**
     * Describes the calendar page. It adds calls for share mode, a fixed ratio taken from the
     * width ratio, and the month's step shapes as JSON from transformToMonthStepsInfoList.
     */
    private fun getPage3ItemViewInfo(
        isHideStickerSwitchOff: Boolean,
        widthRadio: Float,
        widgetInfo: PedometerWidgetInfo,
        stickerInfo: DaldaLioStickerInfo?,
    ): LayoutDescriptor {
        CardLabLogger.debugTagged(TAG, "getPage3ItemViewInfo stickerInfo $stickerInfo")
        val item = LayoutDescriptor(R.layout.item_share_pedometer_page3)

        val callMethodInfo1 =
            CallMethodInfo(
                R.id.share_calendar,
                "setShareMode",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getBooleanCode(), true)) }
        item.addCustomInfo(callMethodInfo1)
        val callMethodInfo2 =
            CallMethodInfo(
                R.id.share_calendar,
                "setFixRatio",
            ).apply { setParams(ParamInfo(BundleTypeCodes.getFloatCode(), widthRadio)) }
        item.addCustomInfo(callMethodInfo2)

        val updateShapes =
            CallMethodInfo(
                R.id.share_calendar,
                "updateShapes",
            ).apply {
                setParams(
                    ParamInfo(
                        BundleTypeCodes.getStringCode(),
                        gson.toJson(
                            widgetInfo.transformToMonthStepsInfoList(),
                        ),
                    ),
                )
            }
        item.addCustomInfo(updateShapes)

        val calendarSticker =
            StickerViewElement(
                R.id.calendar_sticker,
            )
        // The calendar page uses the sticker with id "2" under the same visibility rule.
        if (stickerInfo != null) {
            calendarSticker.setSticker(stickerInfo.transformToShareStickerInfo())
            calendarSticker.setStickerVisible(!isHideStickerSwitchOff)
        } else {
            calendarSticker.setStickerVisible(false)
        }

        item.addViewInfo(
            calendarSticker,
        )
        return item
    }

    /**
     * Key for the sticker part alone. For example, a null list with the switch off gives
     * "0_false". An empty list hashes to 1 under the List hashCode contract, so it differs from
     * null.
     */
    private fun buildStickerKey(
        isHideStickerSwitchOff: Boolean,
        stickInfos: List<DaldaLioStickerInfo>?,
    ): String = "${stickInfos?.hashCode() ?: 0}_$isHideStickerSwitchOff"

    // Whole minutes left until the next day, plus one
    private fun getMinutesToNextDay(): Int =
        (DateUtils.obtainMillisToNextDay() / 1000 / 60).toInt() + 1

    /**
     * Combines hashes of the stored walking info, the widget state from ShareStateHelper, the
     * bundle's string form and the hide flag. A change in any of them makes initBrareFen rebuild.
     * A null bundle contributes the hash of the string "null".
     */
    private suspend fun buildCacheKey(
        context: Context,
        widgetId: Int,
        sharePedometerInfo: SharePedometerInfo?,
        widgetBundle: Bundle?,
        isHideStickerSwitchOff: Boolean,
    ): String {
        val pedometerInfo = ShareStateHelper.getWidgetState(context, widgetId)
        val walkingInfo = sharePedometerInfo?.sharedWidgetPedometerInfo
        return "${walkingInfo?.hashCode() ?: 0}_" +
            "${pedometerInfo?.hashCode() ?: 0}_" +
            "${widgetBundle.toString().hashCode()}_" +
            "$isHideStickerSwitchOff"
    }

    /**
     * Redraws only the walking page when today's percent has risen at least 5 points over the
     * stored value. For example, stored 40 and current 46 gives a diff of 6 and a partial update,
     * while 43 gives none. A missing context, stored info or percent ends the call without saving.
     */
    suspend fun refreshWidgetOnProgress(
        context: Context?,
        widgetId: Int,
        isHideStickerSwitchOff: Boolean,
    ) {
        if (context == null) return
        val sharedPedometerInfo =
            PedometerInfoRepository.getInfo(context, widgetId)
        val widgetInfo = sharedPedometerInfo?.sharedWidgetPedometerInfo ?: return
        val currentPercent = widgetInfo.stepsInfo?.todayPercent ?: return
        val lastPercent = SharedPedometerPrefs.observePagePercent(context, widgetId).first()
        // A missing or negative stored percent skips the update, but the current value is still
        // saved. The value is written even when no update ran, so the 5-point step is always
        // measured from the previous call.
        if (lastPercent != null && lastPercent >= 0) {
            val diff = currentPercent - lastPercent
            if (diff >= 5) {
                partlyUpdateWidgetForAnimWalking(context, widgetId, isHideStickerSwitchOff, currentPercent)
            }
        }
        // Saved after the update, which animates from the stored percent that it reads again.
        SharedPedometerPrefs.saveFirstPagePercent(context, widgetId, currentPercent)
    }

    /**
     * Builds the walking animation input from today's percent and the stored first-page percent,
     * which counts as 0 when none is stored. With stored 45 and today 60, refreshProgress is true,
     * and isJustWalking is true on a share page. With today at 45 or below, both are false.
     */
    suspend fun loadWalkingData(
        context: Context,
        widgetId: Int,
        isSharePage: Boolean,
        todayPercent: Int,
    ): WalkingData {
        val lastPercent = SharedPedometerPrefs.observePagePercent(context, widgetId).first() ?: 0
        val isAnim = todayPercent - lastPercent > 0
        return WalkingData(
            walkingPercent = todayPercent,
            lastWalkPercent = lastPercent,
            isJustWalking = isSharePage && isAnim,
            isAnimateValid = isSharePage,
            refreshProgress = isAnim,
        )
    }

    /**
     * Full refresh path for one widget. It checks its inputs, resolves the bundle, loads data and
     * builds both keys, pushes the card chosen by pageState, then records the keys. A pageState
     * other than 0, 1 or 2 pushes nothing but still records the keys.
     */
    suspend fun initBrareFen(
        context: Context?,
        widgetId: Int,
        widgetBundle: Bundle?,
        from: String?,
        stickerPage: Int,
        isHideStickerSwitchOff: Boolean,
        widgetInfo: PedometerWidgetInfo?,
    ) {
        if (context == null) {
            CardLabLogger.debugTagged(TAG, "initBrareFen widgetId $widgetId, state $from, context is null, break flow!")
            return
        }
        if (widgetInfo == null) {
            CardLabLogger.debugTagged(TAG, "initBrareFen widgetId $widgetId, state $from, WidgetInfo is null, break flow!")
            return
        }

        // A passed bundle is used as it is, even when its sizes are 0. The builders then fall back
        // to the stored bundle themselves.
        val bundle = widgetBundle ?: CardWidgetManager.obtain(context).getWidgetBundle(widgetId)

        // The stored pager page picks which page the card opens on. It also decides at the end
        // whether the first-page percent is saved.
        val lastPagePosition = PagerPositionUtils.getPosition(context, widgetId)
        // A widget with no entry in sharePageStates counts as a share page.
        val isSharePage = PedometerCenter.sharePageStates[widgetId] ?: true
        val shareWalkingData =
            loadWalkingData(context, widgetId, isSharePage, widgetInfo.stepsInfo?.todayPercent ?: 0)
        val sharePedometerInfo =
            PedometerInfoRepository.getInfo(context, widgetId)
        // An empty sticker list becomes null here, while the sticker key is built from the raw
        // list. So null and empty give different keys but the same pages.
        val stickInfos = sharePedometerInfo?.stickerInfo?.takeIf { it.isNotEmpty() }
        val cacheKey =
            buildCacheKey(
                context = context,
                widgetId = widgetId,
                sharePedometerInfo = sharePedometerInfo,
                widgetBundle = bundle,
                isHideStickerSwitchOff = isHideStickerSwitchOff,
            )
        val stickerCacheKey =
            buildStickerKey(
                isHideStickerSwitchOff = isHideStickerSwitchOff,
                stickInfos = sharePedometerInfo?.stickerInfo,
            )

        // When both keys are unchanged, nothing is rebuilt, pushed or saved, including the
        // first-page percent.
        if (lastStateKeys[widgetId] == cacheKey && lastPartKeys[widgetId] == stickerCacheKey) {
            CardLabLogger.debugTagged(TAG, "initBrareFen $widgetId, $from, $bundle, data is same, no need to refresh!")
            return
        }

        when (widgetInfo.pageState) {
            2 -> {
                // Only a share page shows the frame animation first. The delay below runs in every
                // case before the normal card is pushed.
                if (isSharePage) {
                    val cardInfo =
                        buildAnimCardInfo(
                            context,
                            bundle,
                            widgetId,
                            type = 2,
                        )
                    CardWidgetManager.obtain(context).pushAppWidgetUpdate(widgetId, cardInfo.toString())
                }

                // 延迟显示动画
                delay(FRAME_ANIM_DELAY_DURATION_MS)

                // Pushed after the delay, so this full card replaces the animation card.
                CardWidgetManager.obtain(context).pushAppWidgetUpdate(
                    widgetId,
                    buildNormalCardInfo(
                        context,
                        widgetId,
                        bundle,
                        config =
                            ShareCardInfoConfig(
                                currentPosition = lastPagePosition,
                                stickerPage = stickerPage,
                                isHideStickerSwitchOff = isHideStickerSwitchOff,
                                stepsData = widgetInfo,
                                stickInfos = stickInfos,
                                shareWalkingData = shareWalkingData,
                            ),
                    ).toString(),
                )
            }

            1 -> {
                val cardInfo =
                    buildNoPermissionCardInfo(
                        context,
                        bundle,
                        widgetId,
                    )
                CardWidgetManager.obtain(context).pushAppWidgetUpdate(widgetId, cardInfo.toString())
            }

            0 -> {
                // The early return already covers both keys matching, so this is true exactly when
                // the state key matches and only the sticker key changed.
                val partlyRefresh =
                    lastStateKeys[widgetId] == cacheKey && lastPartKeys[widgetId] != stickerCacheKey
                CardLabLogger.debugTagged(
                    TAG,
                    "partlyRefresh $partlyRefresh , ${lastStateKeys[widgetId]} vs $cacheKey, ${lastPartKeys[widgetId]} vs $stickerCacheKey",
                )
                // A sticker-only change with a known sticker page updates that single page in
                // place. Otherwise, including stickerPage -1, the whole pager is pushed again.
                if (partlyRefresh && stickerPage != -1) {
                    CardWidgetManager.obtain(context).partUpdateAppWidget(
                        widgetId,
                        buildSingleStickerCardInfo(
                            context,
                            widgetId,
                            bundle,
                            config =
                                ShareCardInfoConfig(
                                    currentPosition = lastPagePosition,
                                    stickerPage = stickerPage,
                                    isHideStickerSwitchOff = isHideStickerSwitchOff,
                                    stepsData = widgetInfo,
                                    stickInfos = stickInfos,
                                    shareWalkingData = shareWalkingData,
                                ),
                        ).toString(),
                    )
                } else {
                    CardWidgetManager.obtain(context).pushAppWidgetUpdate(
                        widgetId,
                        buildNormalCardInfo(
                            context,
                            widgetId,
                            bundle,
                            config =
                                ShareCardInfoConfig(
                                    currentPosition = lastPagePosition,
                                    stickerPage = stickerPage,
                                    isHideStickerSwitchOff = isHideStickerSwitchOff,
                                    stepsData = widgetInfo,
                                    stickInfos = stickInfos,
                                    shareWalkingData = shareWalkingData,
                                ),
                        ).toString(),
                    )
                }
            }
        }

        // The keys are recorded after the push, so a later call with the same data returns early.
        lastStateKeys[widgetId] = cacheKey
        lastPartKeys[widgetId] = stickerCacheKey
        // The first-page percent is saved only when the stored page is index 0. On other pages the
        // old value stays, and the walking animation later starts from it.
        if (lastPagePosition != 0) {
            return
        }
        SharedPedometerPrefs.saveFirstPagePercent(
            context,
            widgetId,
            widgetInfo.stepsInfo?.todayPercent ?: 0,
        )
    }

    /**
     * Replaces only page index 0 through a partial update, with a freshly built walking page.
     * Unlike the other builders, it takes the stored bundle's size directly with no fallback, so a
     * missing bundle gives ratios of 0.
     */
    suspend fun partlyUpdateWidgetForAnimWalking(
        context: Context,
        widgetId: Int,
        isHideStickerSwitchOff: Boolean,
        todayPercent: Int,
    ) {
        CardLabLogger.debugTagged(TAG, "partlyUpdateWidgetForAnimWalking widgetId $widgetId")
        val widgetBundle =
            CardWidgetManager.obtain(context).getWidgetBundle(widgetId)
        val widgetHeight = widgetBundle?.getInt("height")
            ?: 0
        val widgetWidth = widgetBundle?.getInt("width")
            ?: 0
        val widthRadio = widgetWidth.toFloat() / 172F
        val heightRadio = widgetHeight.toFloat() / 172F

        val sharePedometerInfo =
            PedometerInfoRepository.getInfo(context, widgetId)
        val stickInfos = sharePedometerInfo?.stickerInfo?.takeIf { it.isNotEmpty() }
        val isSharePage = PedometerCenter.sharePageStates[widgetId] ?: true

        // The stored percent read here is still the previous one, because refreshWidgetOnProgress
        // overwrites it only after this call returns.
        val walkingData = loadWalkingData(context, widgetId, isSharePage, todayPercent)

        val cardInfo =
            CardInfo(
                R.layout.share_pedometer_normal,
                context.packageName,
                ShareCardAuthority,
            )

        val viewPager2 = ViewPagerView(R.id.pedometer_viewpager)
        viewPager2.setItemView(
            index = 0,
            itemViewInfo =
                getPage1ItemViewInfo(
                    isHideStickerSwitchOff,
                    widthRadio,
                    heightRadio,
                    walkingData,
                    stickerInfo = stickInfos?.firstOrNull { it.id == "0" },
                ),
        )
        cardInfo.addViews(viewPager2)
        CardWidgetManager.obtain(context).partUpdateAppWidget(widgetId, cardInfo.toString())
    }
}
