/*
 * Builds and pushes photo-carousel card descriptions for home-screen widgets, and leaves layouts,
 * placeholders, corner sizes, tag and mode to subclasses. Full rebuilds start from host callbacks
 * (create, resume, size change, update request, the custom `call` method) and go through
 * `initAppWidget` or `updateCardInfo` into `buildAndBindCard`. That method builds a main card plus
 * a nested simple card and pushes both. Page selection, periodic refresh and time broadcasts
 * instead go through `refreshCardInfo`, which pushes only a small partial card chosen by bit
 * flags. The current page index is kept per widget in `MultiRecordStore` status. The instance
 * field `isSmallWidget` is written by `buildCardInfo` and read later in the same build, so both
 * build paths hold `buildMutex` while they run.
 */
package com.taltato.hearthstone.photo.provider

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.card.CardInfo
import app.cardbind.CardWidgetManager
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.utils.DateUtils
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.FileUtils
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import com.taltato.hearthstone.photo.utils.PhotoUtils
import app.intent.BroadcastEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.onlineconfig.api.MultiRecordStore
import app.photo.PhotoManagers
import app.photo.PhotoUpdater
import photoconfig.PhotoConfigBean
import photoconfig.WidgetLayoutParams
import app.photosettings.PhotosSettingRepo
import dalnomex.ThemeModeHelper
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.ImageViewElement
import app.player.IntentData
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RoundCornersFrameLayout
import app.player.StickerViewElement
import app.player.ViewPagerView
import app.quarevan.InteractionRepo
import app.share.photo.SharePhotoRepository
import unnamed.AppDispatchers
import app.device.ScrollStateProvider
import kotlin.math.abs

abstract class DalnoMexBaseProvider : ScrollStateProvider() {

    /**
     * Last theme mode that triggered a refresh; it starts at 0 and changes only when
     * `onThemeModeChanged` decides to refresh.
     */
    private var lastThemeMode: Int = 0
    /**
     * One value shared by all widgets of this provider. Each `buildCardInfo` call overwrites it,
     * and the placeholder and sticker choices made later in the same build read it back.
     */
    private var isSmallWidget = true
    /**
     * Kotlin's `Mutex` is not reentrant, so code running inside `withLock` here must never call
     * `buildAndBindCard` or `refreshCardInfo` again, or it will suspend forever. Holding it keeps
     * another build from overwriting `isSmallWidget` while this build still reads it.
     */
    private val buildMutex = Mutex()
    /**
     * Per widget, the time in milliseconds of the last broadcast seen by `isRepeatedEvent`. All
     * broadcast kinds share one entry per widget.
     */
    private val lastClickTimes = LinkedHashMap<Int, Long>()

    /**
     * Kept as one function reference and handed to `handleScroll` both on resume and on
     * user-present broadcasts.
     */
    private val updateFunction = ::refreshWidgetIfNeeded

    /**
     * An empty array makes the theme refresh and the startup picture preparation stop without
     * doing anything.
     */
    abstract fun getWidgetIds(context: Context): IntArray

    /**
     * Drawn in the single pager page shown when a widget has no photos.
     */
    abstract fun getPlaceholderImageRes(isSmallWidget: Boolean): Int

    /**
     * The result is passed only to `PhotoUpdater.refreshPhotos` during `buildCardInfo`.
     */
    abstract fun getStickerLayoutId(isMonoChrome: Boolean, isSmallWidget: Boolean): Int

    /**
     * Used for every pager page, both for the placeholder page and for each photo page.
     */
    abstract fun getPlaceholderLayoutId(isSmallWidget: Boolean): Int

    /**
     * Get the layout ID
     */
    abstract fun getLayoutId(isSmallWidget: Boolean, photoConfig: PhotoConfigBean): Int
    /**
     * Becomes the layout of the nested simple card, and `buildCardWithSize` reads it back through
     * `WidgetLayoutParams.layoutId`.
     */
    abstract fun getShareLayoutId(photoConfig: PhotoConfigBean): Int
    /**
     * Called twice per build, with `isBrareFen` false for the main card radius and true for the
     * simple card's inner radius.
     */
    abstract fun calculateCornerSize(
        context: Context, spanX: Int, spanY: Int, height: Int,
        isBrareFen: Boolean, frameOpen: Int
    ): Float

    /**
     * Passed as the tag of every `CardInfo` created here, for the main card and the nested card
     * alike.
     */
    abstract fun getWidgetTag(): String

    /**
     * Only the value 2, together with a small widget, turns stickers on (see `isStickerEnabled`).
     */
    abstract fun getWidgetMode(): Int

    override fun onCreate(): Boolean {
        CardLabLogger.debugTagged(
            TAG,
            " onCreate, register broadcast"
        )
        // `super.onCreate()` runs before the picture preparation, and its result is returned
        // unchanged.
        val isOK = super.onCreate()
        preparePictureFiles()
        return isOK
    }

    override fun onHostViewResumed(widgetId: Int, apiLevel: Int) {
        super.onHostViewResumed(widgetId, apiLevel)
        // The theme check runs first, so a theme refresh is launched before the scroll handling
        // starts. The resume path passes `0L` here, while the user-present broadcast passes `1L`.
        onThemeModeChanged()
        handleScroll(widgetId, apiLevel, null, 0L, updateFunction)
    }

    override fun onHostViewStopped(widgetId: Int, apiLevel: Int) {
        super.onHostViewStopped(widgetId, apiLevel)
    }

    override fun onWidgetRequestUpdate(widgetId: Int, bundle: Bundle?, apiLevel: Int) {
        CardLabLogger.debugTagged(TAG, " onWidgetRequestUpdate, widgetId:$widgetId")
        // A full rebuild in which the host's bundle takes priority over the stored one.
        initAppWidget(widgetId, bundle)
    }

    private fun onThemeModeChanged() {
        val themeMode = ThemeModeHelper.themeMode(context)
        // This refreshes when the mode changes to 1, and on every resume while the mode is 2. For
        // example, going from last 0 to now 1 refreshes and stores 1; another resume at 1 does
        // nothing; any resume at 2 refreshes. Mode 0 never refreshes and leaves `lastThemeMode`
        // untouched.
        if ((themeMode != lastThemeMode && themeMode == 1) || themeMode == 2) {
            lastThemeMode = themeMode
            val ctx = getContext()
            //refresh widget
            if (ctx != null) {
                AppDispatchers.mainScope().launch {
                    val widgets = getWidgetIds(ctx)
                    if (widgets.isEmpty()) {
                        return@launch
                    }
                    CardLabLogger.debugTagged(TAG, "onThemeModeChanged, update widget")
                    for (widgetId in widgets) {
                        //get data from cache
                        val bundle = container?.getWidgetBundle(widgetId)
                        CardLabLogger.debugTagged(TAG, "onThemeModeChanged, widgetId${widgetId},bundle:${bundle}")
                        initAppWidget(widgetId, bundle)
                    }
                }
            }
        }
    }

    private fun addTransparentContainer(context: Context, cardInfo: CardInfo, widgetId: Int) {
        // The click goes on `pt_container`, so a tap anywhere on that container opens the
        // transparent activity for this widget.
        val pagerController = PagerController(R.id.pt_container)
        pagerController.setOnClickIntent(buildTransparentIntent(context, widgetId))
        cardInfo.addActions(pagerController)
    }


    private fun buildTransparentIntent(context: Context, widgetId: Int): PendingIntentInfo {
        val intentData =
            IntentData("com.taltato.hearthstone.action.PHOTO_TRANSPARENT", context.packageName ?: "")
        intentData.putIntExtra("widgetId", widgetId)
        // Request code 211 and the action are the same for every widget, and only the `widgetId`
        // extra tells widgets apart. The FLAG_UPDATE_CURRENT flag replaces the extras of a
        // matching pending intent that already exists.
        val pi = PendingIntentInfo.createActivityInfo(
            211, intentData,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, null
        )
        pi.setClickCallback(true)
        return pi
    }

    /**
     * Bind the FrameLayout
     */
    private fun bindFrameLayout(
        context: Context, cardInfo: CardInfo, photoConfig: PhotoConfigBean,
        cornerSize: Float, width: Int, height: Int, isBrareFen: Boolean
    ): Pair<Int, Int> {
        // With the frame on, the main card shrinks by 52 px per side total, while the share card
        // shrinks by 20 dp. For example, a 400x400 main card becomes 348x348. The shrunk size is
        // returned so that the pager inside fits the frame.
        CardLabLogger.debugTagged(
            TAG,
            "radius: $cornerSize , width: $width, height: $height"
        )
        val roundCornersFrameLayout = RoundCornersFrameLayout(R.id.fl)
        var newWidth = width
        var newHeight = height
        // leave room for the frame
        if (photoConfig.frameOpen == 1) {
            newWidth -= if (isBrareFen) DisplayUtils.dp2px(context, 20) else 52
            newHeight -= if (isBrareFen) DisplayUtils.dp2px(context, 20) else 52
        }
        roundCornersFrameLayout.setWidth(newWidth)
        roundCornersFrameLayout.setHeight(newHeight)
        roundCornersFrameLayout.setCornersRadius(cornerSize)
        cardInfo.addViews(roundCornersFrameLayout)
        return Pair(newWidth, newHeight)
    }

    private fun addShadowView(cardInfo: CardInfo, photoConfig: PhotoConfigBean, width: Int, height: Int) {
        var viewShadow =
            BaseView(R.id.view_shadow)
        viewShadow.setWidth(width)
        viewShadow.setHeight(height)
        // The shadow is only shown together with the frame
        viewShadow.setVisibility(if (photoConfig.frameOpen == 1) View.VISIBLE else View.GONE)
        cardInfo.addViews(viewShadow)
    }

    /**
     * Bind background image
     */
    private suspend fun bindViewPagerInfo(
        context: Context, cardInfo: CardInfo, widgetId: Int,
        width: Int, height: Int, isBrareFen: Boolean, photoConfig: PhotoConfigBean
    ) {
        // Shared cards query with a fixed argument 2 while the main card reads all configs, so the
        // two cards can show different photo lists.
        val sourceDataList: List<Uri>? = if (isBrareFen) {
            MultiRecordStore.obtain(context, widgetId)
                .queryConfigs(widgetId, 2)
        } else {
            MultiRecordStore.obtain(context, widgetId).getConfigs(widgetId)
        }
        val viewpager = ViewPagerView(R.id.view_pager)
        viewpager.setWidth(width)
        viewpager.setHeight(height)
        viewpager.setClipToPadding(true)
        val pagerList = ArrayList<LayoutDescriptor>()
        // The page limit and clipping are set before either branch, so the placeholder pager gets
        // them too.
        viewpager.setOffscreenPageLimit(1)
        //empty data, show default placeholder image
        if (sourceDataList == null || sourceDataList.isEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "bindViewPagerInfo, widgetId:$widgetId Show default image, height: $height"
            )
            // This depends on `isSmallWidget`, which `buildCardInfo` set earlier in this same
            // locked build.
            val desktopWidgetPlaceholder = getPlaceholderLayoutId(isSmallWidget)
            val remoteViews = LayoutDescriptor(desktopWidgetPlaceholder)
            val viewImage = ImageViewElement(R.id.iv)
            viewImage.setImageResource(getPlaceholderImageRes(isSmallWidget))
            viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
            remoteViews.addViewInfo(viewImage)
            pagerList.add(remoteViews)
            viewpager.setAdapterData(pagerList)
            cardInfo.addViews(viewpager)
            return
        }
        CardLabLogger.debugTagged(
            TAG,
            "bindViewPagerInfo, widgetId:$widgetId show data"
        )
        // Looping is turned on only when there are photos; the placeholder pager above returns
        // before this line.
        viewpager.setCyclePlay(true) //support loop scrolling

        // Pre-Load sticker info
        val dao = SharePhotoDatabase.getInstance(context).sharePhotoDao()
        val isSharedWidget = SharePhotoRepository.isActive(context, widgetId)
        val needStickerView = isStickerEnabled() && isSharedWidget
        // `checkStickerVisibility` reports the hide switch, so the switch is negated here.
        // Stickers show unless the switch is on.
        val isStickerVisible = !checkStickerVisibility(context, widgetId)
        CardLabLogger.debugTagged(
            TAG,
            "isSharedWidget: $isSharedWidget, needStickerView:$needStickerView, isStickerVisible: $isStickerVisible"

        )
        // Records are loaded only when stickers can show. Otherwise `photoRecords` stays null and
        // every lookup below finds no match.
        val photoRecords = if (needStickerView) dao.queryRecordsByWidgetId(widgetId) else null

        // Data is present, display each image
        for (uri in sourceDataList) {
            val eachLayoutId = getPlaceholderLayoutId(isSmallWidget)
            val remoteViews = LayoutDescriptor(eachLayoutId)
            var stickerView: StickerViewElement? = null
            // A sticker element is added to each page whenever stickers are enabled, even for a
            // non-shared widget, where it is just hidden. This keeps every page's view set the
            // same.
            if (isStickerEnabled()) {
                stickerView = StickerViewElement(R.id.fl_sticker_container)
                if (!isSharedWidget) {
                    stickerView.setStickerVisible(false)
                } else {
                    // records are stored with the normal picture path
                    val uriStr = if (photoConfig.monoOpen == 1)
                        // For example, `.../picture/mono/a.jpg` is matched as
                        // `.../picture/normal/a.jpg`.
                        uri.toString().replace("picture/mono/", "picture/normal/")
                    else uri.toString()
                    // Only the first record with an exact URI string match is used; with no match,
                    // or with blank sticker JSON, the sticker is hidden.
                    val matchedRecord = photoRecords?.firstOrNull { it.localImageUri == uriStr }
                    val matchedRecordJson = matchedRecord?.stickerInfo
                    var matchedSticker =
                        if (!matchedRecordJson.isNullOrBlank())
                            ShareStickerInfo.fromJson(matchedRecordJson)
                        else null
                    if (matchedSticker != null) {
                        // The padding is set on the parsed object before it is handed to the view,
                        // so it follows the current frame setting rather than any stored value.
                        matchedSticker.applyStickerPadding(context, photoConfig.frameOpen == 1)
                        stickerView.setSticker(matchedSticker)
                        stickerView.setStickerVisible(isStickerVisible)
                    } else {
                        stickerView.setStickerVisible(false)
                    }
                }
            }
            val viewImage = ImageViewElement(R.id.iv)
            viewImage.setImageURI(uri)
            viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
            if (stickerView != null)
                // The sticker is added after the image in the same page layout.
                remoteViews.addViewInfo(viewImage, stickerView)
            else remoteViews.addViewInfo(viewImage)
            pagerList.add(remoteViews)
        }
        // Determine current position, otherwise use last item
        viewpager.setAdapterData(pagerList)
        var currentNeedShowItemIndex = getCurrentIndex(context, widgetId)
        // An index missing from the store (-1) or beyond the list falls back to the last page. For
        // example, with 5 pages a stored 7 becomes 4.
        if (currentNeedShowItemIndex < 0 || currentNeedShowItemIndex >= pagerList.size) {
            currentNeedShowItemIndex = pagerList.size - 1
        }
        CardLabLogger.debugTagged(
            TAG,
            "bindViewPagerInfo, widgetId:$widgetId, currentNeedShowItemIndex: $currentNeedShowItemIndex, path:${sourceDataList[currentNeedShowItemIndex]}"
        )
        // The clamped index is written back so that clicks and the periodic step start from a
        // valid position.
        updateCurrentIndex(context, widgetId, currentNeedShowItemIndex)
        viewpager.setCurrentItem(currentNeedShowItemIndex)
        cardInfo.addViews(viewpager)
    }

    private suspend fun bindPagerCardInfo(
        context: Context, cardInfo: CardInfo, widgetId: Int,
        width: Int, height: Int, isBrareFen: Boolean, photoConfig: PhotoConfigBean
    ) {
        bindViewPagerInfo(context, cardInfo, widgetId, width, height, isBrareFen, photoConfig)
        // A second controller on the same `view_pager` id registers the page callback after the
        // pager views are added.
        val pagerController = PagerController(R.id.view_pager)
        pagerController.registerPageCallback(null)
        cardInfo.addActions(pagerController)
    }


    private fun isStickerEnabled(): Boolean {
        // This reads `isSmallWidget` from the most recent `buildCardInfo`, so it is only
        // meaningful inside a build.
        return isSmallWidget && getWidgetMode() == 2
    }

    private fun bindScheduleInfo(
        context: Context,
        cardInfo: CardInfo,
        widgetId: Int,
        config: PhotoConfigBean
    ) {
        val sourceDataList: List<Uri>? =
            MultiRecordStore.obtain(context, widgetId).getConfigs(widgetId)
        val refreshMins = getRefreshMinutes(config.desktopRefreshStyle)
        // Resume and stop notifications are always requested, even when no refresh events are set
        // below.
        val broadcastConfig = BroadcastConfig().apply {
            notifyViewResumed()
            notifyViewStopped()
        }
        var registerUserPresentFlag = false
        // With fewer than 2 photos nothing rotates, so no events or period are registered. A
        // result of -1 means rotating on unlock; any other value means a timed period, kept up to
        // date by time and timezone broadcasts.
        if (sourceDataList != null && sourceDataList.size >= 2) {
            if (refreshMins == -1) {
                registerUserPresentFlag = true
                broadcastConfig.setConfigBroadcastEvents(BroadcastEvent.USER_PRESENT)
            } else {
                broadcastConfig.setConfigBroadcastEvents(
                    BroadcastEvent.TIME_CHANGED,
                    BroadcastEvent.TIMEZONE_CHANGE
                )
                broadcastConfig.setUpdatePeriodMinutes(refreshMins)
            }
        }
        CardLabLogger.debugTagged(
            TAG,
            "bindScheduleInfo widgetId:$widgetId"
                    + " registerUserPresentFlag:" + registerUserPresentFlag
                    + ", sourceDataListSize:" + (sourceDataList?.size ?: 0)
                    + ", time:" + refreshMins
        )
        cardInfo.setScheduleInfo(broadcastConfig)
    }

    /**
     * Minutes until the next scheduled refresh, or -1 when refreshing on user present
     */
    private fun getRefreshMinutes(refreshStyle: Int): Int {
        // Integer arithmetic divides by 1000 and then rounds up to whole minutes. For example,
        // 90000 becomes (90 + 59) / 60 = 2. Values below 1000 give 0, which is replaced by 60 for
        // style 2 or 720 for style 3, so a period of 0 is never registered. Every other style
        // means rotating on user present.
        return when (refreshStyle) {
            2 -> {
                val minutes = ((DateUtils.obtainSecondsToNextFullPoint() / 1000 + 59) / 60).toInt()
                if (minutes == 0) 60 else minutes
            }

            3 -> {
                val minutes = ((DateUtils.obtainMillisToNextDay() / 1000 + 59) / 60).toInt()
                if (minutes == 0) 720 else minutes
            }

            else -> -1
        }
    }


    /**
     * Update the card
     */
    suspend fun updateCardInfo(context: Context?, config: PhotoConfigBean, widgetId: Int) {
        // A null bundle is allowed here: `buildCardInfo` then reads width and height as 0 and
        // treats the widget as small.
        if (context == null) return
        val container = CardWidgetManager.obtain(context.applicationContext)
        val bundle: Bundle? = container.getWidgetBundle(widgetId)
        CardLabLogger.debugTagged(
            TAG,
            "widgetId:$widgetId, updateCardInfo"
        )
        val cardInfo = buildAndBindCard(context, context.packageName, bundle, widgetId, config)
        // The whole card JSON is pushed, replacing the widget's content.
        container.pushAppWidgetUpdate(widgetId, cardInfo.json)
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        CardLabLogger.debugTagged(
            TAG,
            "onWidgetDelete, widgetId:$widgetId"
        )
        // Cleanup runs on the IO scope after the super call returns, so it may finish after
        // deletion is reported.
        AppDispatchers.ioScope().launch {
            val context = getContext() ?: return@launch
            //clear configure repository
            PhotosSettingRepo.clearPhotoSequence(context, widgetId)
            PhotosSettingRepo.clearOriginUri(context, widgetId)
            PhotosSettingRepo.clearFrame(context, widgetId)
            PhotosSettingRepo.clearGrayscalePreview(context, widgetId)
            PhotosSettingRepo.clearPhotoPosition(context, widgetId)
            PhotosSettingRepo.clearDesktopAutomatic(context, widgetId)
            // Clear Interaction Info
            InteractionRepo.clearPageInfo(context, widgetId)
            //command to clear memory cache and delete files
            PhotoManagers.removeCache(widgetId)
            //clear file
            PhotoManagers.deletePictures(context, widgetId)
            //clear schedule info
            MultiRecordStore.obtain(context, widgetId).removeCache(widgetId)
        }
    }


    /**
     * This is the callback handed to `handleScroll`. It rotates only widgets whose refresh style
     * maps to -1, that is, the ones that rotate on user present. `steps` is ignored.
     */
    internal fun refreshWidgetIfNeeded(widgetId: Int, apiLevel: Int, steps: Int?) {
        AppDispatchers.ioScope().launch {
            val context = getContext() ?: return@launch
            val photoConfig = PhotoUtils.obtainPhotoConfig(context, widgetId)
            if (getRefreshMinutes(photoConfig.desktopRefreshStyle) == -1) {
                onPeriodRefresh(widgetId, apiLevel)
            }
        }
    }

    private fun initAppWidget(widgetId: Int, bundle: Bundle?) {
        // Nothing is built or pushed when the container has no stored bundle for this widget, even
        // if `bundle` was passed in. When both exist, the passed bundle is used for sizes.
        AppDispatchers.ioScope().launch {
            val widgetBundle: Bundle? = withContext(Dispatchers.IO) {
                container?.getWidgetBundle(widgetId)
            }
            var cardInfo: CardInfo? = null
            val context = getContext()
            val pkg = context?.packageName
            if (widgetBundle != null && context != null && pkg != null) {
                val config = PhotoUtils.obtainPhotoConfig(context, widgetId)
                cardInfo = buildAndBindCard(context, pkg, bundle ?: widgetBundle, widgetId, config)
            }
            cardInfo?.let {
                CardLabLogger.debugTagged(
                    TAG,
                    "initAppWidget, widgetId: $widgetId, allRefresh updateAppWidget"
                )
                container?.pushAppWidgetUpdate(widgetId, it.json)
            }
        }
    }


    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, apiLevel: Int) {
        CardLabLogger.debugTagged(
            TAG,
            " onWidgetSizeChange, widgetId:$widgetId"
        )
        // The new options bundle is used directly for sizes instead of the stored one.
        AppDispatchers.ioScope().launch {
            val ctx = getContext() ?: return@launch
            val pkg = ctx.packageName ?: return@launch
            val config = PhotoUtils.obtainPhotoConfig(ctx, widgetId)
            val cardInfo = buildAndBindCard(ctx, pkg, options, widgetId, config)
            container?.pushAppWidgetUpdate(widgetId, cardInfo.json)
        }
    }

    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        return if ("date_provider_update_method" == method) {
            // Missing extras fall back to widget id 0 and to refreshing the data.
            val widgetId = extras?.getInt("extra_widget_id") ?: 0
            val refreshData = extras?.getBoolean("extra_refresh_data", true) ?: true
            AppDispatchers.mainScope().launch {
                updateDalnoMex(widgetId, refreshData)
            }
            // The method returns null at once; the update runs later on the main scope.
            null
        } else {
            super.call(authority, method, arg, extras)
        }
    }

    private fun preparePictureFiles() {
        val context = getContext() ?: return
        AppDispatchers.mainScope().launch {
            val widgetIdArray = getWidgetIds(context)
            if (widgetIdArray.isEmpty()) {
                return@launch
            }
            // If the picture directory already exists, only the schedule caches are cleared.
            // Otherwise every widget is fully rebuilt.
            val checkDirectory = FileUtils.isFileExists(context.filesDir, "picture/")
            if (checkDirectory) {
                clearWidgetSchedules(context, widgetIdArray)
            } else {
                for (widgetId in widgetIdArray) {
                    initAppWidget(widgetId, null)
                }
            }
            checkPhotosPath(context)
        }
    }

    suspend fun updateDalnoMex(widgetId: Int, refreshData: Boolean): Unit? {
        CardLabLogger.debugTagged(
            TAG,
            "updateDalnoMex widgetId:$widgetId"
        )
        return withContext(Dispatchers.IO) {
            // The result is null when there is no context, and `Unit` after a successful update.
            val context = getContext() ?: return@withContext null
            var isSharedWidget = SharePhotoRepository.isActive(context, widgetId)
            val config = PhotoUtils.obtainPhotoConfig(context, widgetId)
            config.refreshData = refreshData
            if (isSharedWidget) {
                // Style 0 maps to -1 in `getRefreshMinutes`, so shared widgets are never given a
                // timed period.
                config.desktopRefreshStyle = 0
            }
            updateCardInfo(context, config, widgetId)
        }
    }

    private fun clearWidgetSchedules(context: Context, widgetIdArray: IntArray) {
        for (widgetId in widgetIdArray) {
            //clear schedule info
            MultiRecordStore.obtain(context, widgetId).clearCache(widgetId)
        }
    }

    private suspend fun buildCardWithSize(
        context: Context, bundle: Bundle?, widgetId: Int, config: PhotoConfigBean,
        radius: WidgetLayoutParams, size: Pair<Int, Int>
    ): CardInfo? {
        // Despite the parameter name, `size` carries (page index, refresh flags). Bit 1 scrolls to
        // the next page and reschedules. Bit 2 selects `currentIndex`. Bit 4 only reschedules.
        // Rescheduling is skipped for refresh style 1. For example, flags 2 from `onPageSelected`
        // with index 1 yield pager updates that only set item 1.
        val currentIndex = size.first
        val refreshFlags = size.second
        val pkgName = context.packageName
        // Running `buildCardInfo` fills `radius` with the share layout id read below. It also
        // updates `isSmallWidget` and calls `PhotoUpdater.refreshPhotos`, just as a full build
        // does.
        val cardInfo = buildCardInfo(context, pkgName, bundle, widgetId, config, radius)
        var hasRefresh = false

        // Flag 1: scroll to the next page
        if ((refreshFlags and 1) != 0) {
            val sequencedViewPager = ViewPagerView(R.id.view_pager)
            sequencedViewPager.scrollToNextPage()
            cardInfo.addViews(sequencedViewPager)
            // Check if refresh timer is needed
            if (config.desktopRefreshStyle != 1) {
                bindScheduleInfo(context, cardInfo, widgetId, config)
            }
            hasRefresh = true
        }
        // Flag 2: show the given page
        if ((refreshFlags and 2) != 0) {
            val selectedViewPager = ViewPagerView(R.id.view_pager)
            selectedViewPager.setCurrentItem(currentIndex)
            cardInfo.addViews(selectedViewPager)
            hasRefresh = true
        }
        // Flag 4: register the schedule again
        if ((refreshFlags and 4) != 0) {
            if (config.desktopRefreshStyle != 1) {
                bindScheduleInfo(context, cardInfo, widgetId, config)
            }
            hasRefresh = true
        }

        // Build the second card and add it to the first card
        val layoutId = radius.layoutId
        // The nested card receives the same flagged updates as the main card, so both layouts stay
        // on the same page.
        val simpleCardInfo = CardInfo(layoutId, context.packageName, getWidgetTag())
        if ((refreshFlags and 1) != 0) {
            val sequencedViewPager = ViewPagerView(R.id.view_pager)
            sequencedViewPager.scrollToNextPage()
            simpleCardInfo.addViews(sequencedViewPager)
            // Check if refresh timer is needed
            if (config.desktopRefreshStyle != 1) {
                bindScheduleInfo(context, simpleCardInfo, widgetId, config)
            }
            hasRefresh = true
        }
        if ((refreshFlags and 2) != 0) {
            val selectedViewPager = ViewPagerView(R.id.view_pager)
            selectedViewPager.setCurrentItem(currentIndex)
            simpleCardInfo.addViews(selectedViewPager)
            hasRefresh = true
        }
        if ((refreshFlags and 4) != 0) {
            hasRefresh = true
            if (config.desktopRefreshStyle != 1) {
                bindScheduleInfo(context, simpleCardInfo, widgetId, config)
            }
        }
        // Add the second card to the first card
        cardInfo.setSimpleCard(simpleCardInfo)
        // With no known bit set, the result is null and `refreshCardInfo` pushes nothing.
        return if (hasRefresh) cardInfo else null
    }

    suspend fun buildAndBindCard(
        context: Context, pkgName: String, bundle: Bundle?,
        widgetId: Int, config: PhotoConfigBean
    ): CardInfo {
        // The steps run in order. `buildCardInfo` must fill `radius` first. The frame binding then
        // returns the shrunk size for the pager, while the shadow keeps the full size. The share
        // card repeats the steps with the inner radius and the dp-based frame inset.
        return buildMutex.withLock {
        val radius = WidgetLayoutParams()
        val cardInfo = buildCardInfo(context, pkgName, bundle, widgetId, config, radius)
        val radiusSmall = radius.radius
        val radiusShare = radius.innerRadius
        val width = radius.width
        val height = radius.height
        val simpleLayoutId = radius.layoutId

        addTransparentContainer(context, cardInfo, widgetId)
        // First card
        val frameSize = bindFrameLayout(
            context, cardInfo, config, radiusSmall, width, height, false
        )
        val layoutWidth = frameSize.first
        val layoutHeight = frameSize.second
        addShadowView(cardInfo, config, width, height)
        bindPagerCardInfo(context, cardInfo, widgetId, layoutWidth, layoutHeight, false, config)
        bindScheduleInfo(context, cardInfo, widgetId, config)

        // Second card
        val simpleCardInfo = CardInfo(simpleLayoutId, pkgName, getWidgetTag())
        addTransparentContainer(context, simpleCardInfo, widgetId)
        val shareFrameSize = bindFrameLayout(context, simpleCardInfo, config, radiusShare, width, height, true)
        addShadowView(simpleCardInfo, config, width, height)
        bindPagerCardInfo(
            context,
            simpleCardInfo,
            widgetId,
            shareFrameSize.first,
            shareFrameSize.second,
            true,
            config
        )
        bindScheduleInfo(context, simpleCardInfo, widgetId, config)
        cardInfo.setSimpleCard(simpleCardInfo)
        return cardInfo
        }
    }

    private suspend fun refreshCardInfo(
        context: Context?,
        widgetId: Int, notifyDataChange: Boolean,
        pageIndex: Int, refreshFlags: Int
    ) {
        val bundle: Bundle? = container?.getWidgetBundle(widgetId)
        // A partial refresh needs the stored bundle for sizes and does nothing without it.
        if (bundle == null || context == null || context.packageName == null) return
        val config = PhotoUtils.obtainPhotoConfig(context, widgetId)
        val radius = WidgetLayoutParams()
        // The lock is held only around the build, not around the push.
        val cardInfo = buildMutex.withLock { buildCardWithSize(
            context, bundle, widgetId, config,
            radius, Pair(pageIndex, refreshFlags)
        ) }
        if (cardInfo != null) {
            CardLabLogger.debugTagged(
                TAG,
                " partRefreshCardInfo, partlyUpdateWidget"
            )
            // Only the flagged pager and schedule changes are sent, and `notifyDataChange` is true
            // only when the user selected a page.
            container?.partUpdateAppWidget(widgetId, cardInfo.json, notifyDataChange)
        }
    }

    fun buildCardInfo(
        context: Context, pkgName: String, bundle: Bundle?, widgetId: Int, photoConfigBean: PhotoConfigBean,
        radiusData: WidgetLayoutParams?
    ): CardInfo {
        CardLabLogger.debugTagged(
            TAG,
            "widgetId:$widgetId" + " Building CardInfo\uff0c isFrameOpen:" + photoConfigBean.frameOpen
                    + ",isMonoOpen:" + photoConfigBean.monoOpen
                    + ",desktopRefreshStyle:" + photoConfigBean.desktopRefreshStyle
                    + ",isRefreshData:" + photoConfigBean.refreshData
        )
        // Missing keys, or a null bundle, read as 0.
        var height = bundle?.getInt("height") ?: 0
        var width = bundle?.getInt("width") ?: 0
        val spanX = bundle?.getInt("span_x") ?: 0
        val spanY = bundle?.getInt("span_y") ?: 0
        // For example, spans 2x2 sum to 4, which is small, while 4x2 sums to 6, which is large. A
        // zero height or width always counts as small.
        val isSmallWidget = spanX + spanY < 6 || height == 0 || width == 0
        this.isSmallWidget = isSmallWidget // update state
        val layoutId = getLayoutId(isSmallWidget, photoConfigBean)
        val shareLayoutId = getShareLayoutId(photoConfigBean)
        // Three-column widgets use a square size
        if (spanX == 3) {
            // For example, 500x300 becomes 300x300. The span check reads the original values, and
            // the radius below uses the squared height.
            height = width.coerceAtMost(height)
            width = height
        }
        val baseRadius = calculateCornerSize(
            context, spanX, spanY, height, false,
            photoConfigBean.frameOpen
        )
        val shareRadius = calculateCornerSize(
            context, spanX, spanY, height, true,
            photoConfigBean.frameOpen
        )

        val useMonochrome = photoConfigBean.monoOpen == 1
        val newLayoutId = getStickerLayoutId(useMonochrome, this.isSmallWidget)
        // The photo update runs on every build, including partial refreshes through
        // `buildCardWithSize`.
        PhotoUpdater.refreshPhotos(
            context,
            widgetId, photoConfigBean, newLayoutId
        )
        // hand the computed sizes back to the caller
        if (radiusData != null) {
            radiusData.width = width
            radiusData.height = height
            radiusData.radius = baseRadius
            radiusData.innerRadius = shareRadius
            radiusData.layoutId = shareLayoutId
        }
        val cardInfo = CardInfo(layoutId, pkgName, getWidgetTag())
        cardInfo.setSimpleCard(CardInfo(shareLayoutId, pkgName, getWidgetTag()))
        return cardInfo
    }

    fun ShareStickerInfo.applyStickerPadding(
        context: Context,
        isFrameOpen: Boolean
    ): ShareStickerInfo {
        // The receiver is changed in place and returned, so the parsed sticker itself carries the
        // padding.
        paddingGap =
            if (isFrameOpen) context.resources.getDimensionPixelSize(R.dimen.photo_frame_width)
                .toFloat() else 0f
        return this
    }


    suspend fun checkStickerVisibility(context: Context, widgetId: Int): Boolean {
        // The share settings' switch that hides the reactions (false when never set).
        val result: Boolean? = withContext(Dispatchers.IO) {
            observeWidgetSetting(context, widgetId)
        }
        // A null result is treated the same as the switch being off.
        return result ?: false
    }

    override fun onViewClick(widgetId: Int, viewId: Int, bundle: JsonResult?, apiLevel: Int) {
        AppDispatchers.mainScope().launch {
            // Shared widgets only record an enlarge click and skip the per-photo tracking.
            if (isSharedWidget(widgetId)) {
                PhotoEventTracker.trackEnlargePhotoClick(widgetId, PhotoEventTracker.LabelValue.ENLARGE_BY_WIDGET)
                return@launch
            }
            val index = getContext()?.let { ctx ->
                MultiRecordStore.obtain(ctx, widgetId).getStatus(widgetId)
            } ?: -1
            getContext()?.let { ctx ->
                val sources = MultiRecordStore.obtain(ctx, widgetId).getConfigs(widgetId)
                // The tracked item is "default" when there are no sources, when the index is -1,
                // or when the index lies past the end of the list.
                val item = if (sources != null && index != -1 && sources.size > index) sources[index]
                else null
                PhotoEventTracker.trackPhotoOnClick(widgetId, item?.toString() ?: "default")
            }
        }
    }

    override fun onPageSelected(
        widgetId: Int,
        viewId: Int,
        position: Int,
        bundle: JsonResult?,
        apiLevel: Int
    ) {
        super.onPageSelected(widgetId, viewId, position, bundle, apiLevel)
        AppDispatchers.mainScope().launch {
            val sources =
                getContext()?.let { ctx ->
                    MultiRecordStore.obtain(
                        ctx,
                        widgetId
                    ).getConfigs(widgetId)
                }
            val count = sources?.size ?: 0
            // Looping pagers report positions past the list, so the position is wrapped, for
            // example 7 with 3 photos becomes 1. With 0 or 1 photos nothing is stored or
            // refreshed.
            val adaptedPosition = if (count > 1) position % count else return@launch
            CardLabLogger.debugTagged(
                TAG,
                "onActionPageSelected, widgetId:$widgetId, position:$adaptedPosition, originalPosition: $position"
            )
            //update current index
            updateCurrentIndex(getContext(), widgetId, adaptedPosition)
            //Partially refresh list and reset update time
            refreshCardInfo(getContext(), widgetId, true, adaptedPosition, 2)

        }
    }

    private fun updateCurrentIndex(context: Context?, widgetId: Int, index: Int) {
        // Without a context the index is silently not stored.
        context?.let { ctx ->
            MultiRecordStore.obtain(
                ctx,
                widgetId
            ).updateStatus(widgetId, index)
        }
    }

    fun getCurrentIndex(context: Context?, widgetId: Int): Int {
        // -1 means no context or no stored status, and `bindViewPagerInfo` maps it to the last
        // page.
        return context?.let { ctx ->
            MultiRecordStore.obtain(
                ctx,
                widgetId
            ).getStatus(widgetId)
        } ?: -1
    }

    override fun onBroadcastReceived(widgetId: Int, broadcast: BroadcastEvent, level: Int) {
        super.onBroadcastReceived(widgetId, broadcast, level)
        AppDispatchers.mainScope().launch {
            // Shared widgets ignore all broadcasts because they do not rotate.
            if (isSharedWidget(widgetId)) {
                CardLabLogger.debugTagged(
                    TAG,
                    "onConfigBroadcastReceive widgetId:$widgetId isBrareFen"
                )
                return@launch
            }
            when (broadcast) {
                BroadcastEvent.USER_PRESENT -> {
                    if (isRepeatedEvent(widgetId)) {
                        CardLabLogger.debugTagged(
                            TAG,
                            "onConfigBroadcastReceive widgetId:$widgetId, broadcast: $broadcast, isRepetitiveBroadcastEvent"
                        )
                        return@launch
                    }
                    CardLabLogger.debugTagged(
                        TAG,
                        "onConfigBroadcastReceive widgetId:$widgetId, broadcast: $broadcast"
                    )
                    // Unlike resume, which passes `0L`, this passes `1L`, and
                    // `refreshWidgetIfNeeded` decides whether to rotate.
                    handleScroll(widgetId, level, null, 1L, updateFunction)
                }

                BroadcastEvent.TIME_CHANGED, BroadcastEvent.TIMEZONE_CHANGE -> {
                    if (isRepeatedEvent(widgetId)) return@launch
                    // Flag 4 only re-registers the schedule and keeps the current page, with no
                    // data-change notification.
                    refreshCardInfo(getContext(), widgetId, false, -1, 4)
                }

                else -> CardLabLogger.debugTagged(
                    TAG,
                    "onConfigBroadcastReceive broadcast: $broadcast"
                )
            }
        }
    }

    private fun isRepeatedEvent(widgetId: Int): Boolean {
        val previousTime = lastClickTimes[widgetId]
        val currentTime = System.currentTimeMillis()
        // The time is recorded even for a repeat, so a steady stream of events under 500 ms apart
        // stays suppressed. For example, events at 1000, 1300 and 1900 ms: 1300 is a repeat and
        // 1900 (600 ms after) is not. `abs` also treats a clock set back by less than 500 ms as a
        // repeat.
        lastClickTimes[widgetId] = currentTime
        return previousTime != null && abs(currentTime - previousTime) < 500L
    }

    override fun onPeriodRefresh(widgetId: Int, apiLevel: Int) {
        CardLabLogger.debugTagged(
            TAG,
            "onPeriodRefresh, widgetId:$widgetId"
        )
        AppDispatchers.mainScope().launch {
            // Shared widgets are not rotated
            val brareFen = isSharedWidget(widgetId)
            if (brareFen) return@launch
            val sources =
                getContext()?.let { ctx ->
                    MultiRecordStore.obtain(
                        ctx,
                        widgetId
                    ).getConfigs(widgetId)
                }
            val count = sources?.size ?: 0
            // Move to the next position and refresh partially
            if (count > 1) {
                // A stored -1 becomes 0, and the last page wraps, for example 2 of 3 becomes 0.
                // The next index is stored before the partial refresh with flag 1.
                val currentIndex = (getCurrentIndex(getContext(), widgetId) + 1) % count
                updateCurrentIndex(getContext(), widgetId, currentIndex)
                refreshCardInfo(getContext(), widgetId, false, currentIndex, 1)
            }
        }
    }

    private suspend fun isSharedWidget(widgetId: Int): Boolean {
        // This reports false when there is no context, so such widgets are treated as not shared.
        return withContext(Dispatchers.IO) {
            val context = getContext() ?: return@withContext false
            return@withContext SharePhotoRepository.isActive(context, widgetId)
        }
    }

    companion object {
        private const val TAG = "DalnoMexBaseProvider"
    }

}
