/*
 * Serves the rectangular photo widget: it turns host callbacks about a widget's shared-photo
 * (BrareFen) session into writes to SharePhotoRepository and calls on the per-widget object from
 * BrareFenRegistry.getOrCreate. Most callbacks launch coroutines on AppDispatchers and return
 * before that work runs. onWidgetDelete releases the per-widget object and removes it from the
 * registry. onCreate starts NetworkRetryStrategy and a long-lived collector of QuareVanRepo
 * changes, which rebuilds and pushes whole cards. The call entry point handles sticker updates,
 * which write the database and then redraw one ViewPager page, and image-info queries, which block
 * on runBlocking while merging store URIs with database rows. The getters choose layouts, corner
 * sizes and config from the frame and grayscale flags and the widget size.
 */
package com.taltato.hearthstone.photo.provider

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import app.cardbind.CardWidgetManager
import com.google.gson.Gson
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.bean.BrareFenConfig
import com.taltato.hearthstone.photo.brarefen.interaction.bean.ImageInfo
import com.taltato.hearthstone.photo.brarefen.interaction.bean.BrareFenImageInfo
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.brarefen.strategy.NetworkRetryStrategy
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.PhotoUtils
import com.taltato.hearthstone.photo.utils.ShareImageUtil
import dalnomex.ProviderComponents
import photoconfig.PhotoConfigBean
import photoconfig.WidgetLayoutParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.photo.PhotoManagers
import app.quarevan.QuareVanRepo
import app.onlineconfig.api.MultiRecordStore
import fragment.registry.FragmentRegistry
import app.photosettings.PhotosSettingRepo
import app.photo.db.WidgetState
import photo.brarefen.ui.PhotoBrareFenFragment
import app.share.photo.SharePhotoRepository
import app.share.photo.BrareFenRegistry
import unnamed.AppDispatchers
import app.player.ImageViewElement
import app.player.LayoutDescriptor
import app.player.StickerViewElement
import app.player.ViewPagerView

/**
 * Photo樣式-長方形
 */
class DalnoMexRectangleProvider : DalnoMexBaseProvider() {

    /**
     * Keeps widget-id lookup available without a provider instance; the instance method
     * getWidgetIds delegates here.
     */
    companion object {
        private const val TAG = "DalnoMexRectangleProvider"

        /**
         * Returns the ids that CardWidgetManager reports for the component given by
         * ProviderComponents.getRectangleProvider.
         */
        fun getWidgetIdsForProvider(context: Context): IntArray {
            val cpName = ProviderComponents.getRectangleProvider()
            val mgr = CardWidgetManager.obtain(context)
            return mgr.getWidgetIds(cpName)
        }

    }

    /**
     * super.onCreate runs first, and its result is returned unchanged after the retry strategy,
     * the config observer and the fragment registration are set up; the registered string equals
     * the value of getWidgetTag.
     */
    override fun onCreate(): Boolean {
        CardLabLogger.debugTagged(TAG, "onCreate.")
        val result = super.onCreate()
        NetworkRetryStrategy.start(requireContext())
        observeShareConfig()
        FragmentRegistry.register(
            "com.taltato.hearthstone.authority.PHOTO.rectangle", PhotoBrareFenFragment::class.java
        )
        return result
    }

    /**
     * The status is written before branching, so every state, including unknown ones, is recorded.
     * State 0 calls updateDalnoMex(widgetId, false) and then releases the manager. States 1 and 2
     * sync server photos only when a share id is present. State 4 releases only the strategy.
     */
    override fun onBrareFenStateChange(widgetId: Int, newState: Int, extras: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(TAG, "onBrareFenStateChange widgetId: $widgetId, state: $newState")
        AppDispatchers.default.launch {
            SharePhotoRepository.updateStatus(requireContext(), widgetId, newState)
            when (newState) {
                0 -> {
                    updateDalnoMex(widgetId, false)
                    BrareFenRegistry.getOrCreate(requireContext(), widgetId).onRelease()
                }

                1, 2 -> {
                    extras?.getString("key_share_id")?.let {
                        // This is true only for state 2 with notify_sync_sticker set. For example,
                        // state 2 with the flag set gives syncServerPhotos(id, true), while state
                        // 1 with the same flag gives false. getBoolean yields false when the key
                        // is missing.
                        val notifySync = when {
                            extras.getBoolean("notify_sync_sticker") == true &&
                                    newState == 2 -> true

                            else -> false
                        }
                        BrareFenRegistry.getOrCreate(requireContext(), widgetId).syncServerPhotos(it, notifySync)
                    }
                }

                4 -> {
                    BrareFenRegistry.getOrCreate(requireContext(), widgetId).releaseStrategy()
                }

                else -> { /*NO-OP*/ }
            }
        }
    }

    /**
     * The base handling runs synchronously; everything after the log line runs later on the IO
     * dispatcher.
     */
    override fun onCreateBrareFen(widgetId: Int, shareId: String, extras: Bundle?, hostApiLevel: Int) {
        super.onCreateBrareFen(widgetId, shareId, extras, hostApiLevel)
        CardLabLogger.debugTagged(TAG, "onCreateBrareFen widgetId: $widgetId, shareId: $shareId")
        AppDispatchers.io.launch {
            // When the provider has no context, the coroutine returns silently and writes nothing.
            val ctx = this@DalnoMexRectangleProvider.getContext() ?: return@launch
            // Releasing any existing manager before the record is written means the sync at the
            // end starts from a released manager.
            BrareFenRegistry.getOrCreate(ctx, widgetId).onRelease()
            SharePhotoRepository.updateRecord(
                ctx,
                WidgetState(widgetId, shareId, 2, 0)
            )
            // Saving the frame and grayscale switches from extras first puts them in place before
            // onWidgetRequestUpdate runs and before the sync starts.
            loadWidgetConfig(extras, widgetId)
            onWidgetRequestUpdate(widgetId, extras, hostApiLevel)
            BrareFenRegistry.getOrCreate(
                ctx,
                widgetId
            ).syncServerPhotos(shareId, true)
        }
    }

    /**
     * The base deletion runs synchronously. The manager is then released and dropped from the
     * registry, in that order, on the IO dispatcher.
     */
    override fun onWidgetDelete(widgetId: Int) {
        CardLabLogger.debugTagged(TAG, " onWidgetDelete:$widgetId")
        super.onWidgetDelete(widgetId)
        AppDispatchers.io.launch {
            val context = requireContext()
            BrareFenRegistry.getOrCreate(context, widgetId).onRelease()
            BrareFenRegistry.release(widgetId)
        }
    }

    /**
     * Runs on the calling thread and does nothing without a share id. Each extra is parsed by
     * ShareImageUtil.parseImageInfo, null or empty lists are skipped, and additions are applied
     * before deletions.
     */
    override fun onBrareFenDataUpdate(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        super.onBrareFenDataUpdate(widgetId, extras, hostApiLevel)
        val shareId = extras?.getString("key_share_id") ?: return
        val addPhotoList = extras.getString("add_photo_uri")?.let {
            ShareImageUtil.parseImageInfo(it)
        }
        val deletePhotoList = extras.getString("remove_photo_uri")?.let {
            ShareImageUtil.parseImageInfo(it)
        }
        CardLabLogger.debugTagged(TAG, "onBrareFenDataUpdate widgetId:$widgetId, shareId:$shareId, addPhotoInfo: $addPhotoList, deletedPhotoInfo: $deletePhotoList")
        val manager = BrareFenRegistry.getOrCreate(requireContext(), widgetId)
        if (addPhotoList?.isNotEmpty() == true) {
            manager.addPhotos(shareId, addPhotoList)
        }
        if (deletePhotoList?.isNotEmpty() == true) {
            // deletePhotos receives a mutable copy of the parsed list.
            manager.deletePhotos(shareId, deletePhotoList.toMutableList())
        }
    }

    /**
     * When no share id is in the extras, nothing is launched. Otherwise the manager is released,
     * the record is rewritten as WidgetState(widgetId, shareId, 1, 1), and the upload starts.
     */
    override fun onBrareFenUploadRes(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(TAG, " onBrareFenUploadRes, widgetId:$widgetId")
        extras?.getString("key_share_id")?.let { shareId ->
            AppDispatchers.io.launch {
                BrareFenRegistry.getOrCreate(requireContext(), widgetId).onRelease()
                SharePhotoRepository.updateRecord(
                    requireContext(),
                    WidgetState(widgetId, shareId, 1, 1)
                )
                // The manager is looked up again under the same widget id after the record update,
                // and that instance is the one that uploads.
                val strategy = BrareFenRegistry.getOrCreate(requireContext(), widgetId)
                strategy.uploadWidgetPhotos(shareId)
            }
        }
    }

    /**
     * A missing action_add_widget reads as false. The flag is always stored, but the in-progress
     * check runs only when it is true and a share id is present.
     */
    override fun onActionAddOrRemoveBrareFen(widgetId: Int, extras: Bundle, hostApiLevel: Int) {
        AppDispatchers.default.launch {
            val state = extras.getBoolean("action_add_widget")
            val shareId = extras.getString("key_share_id")
            CardLabLogger.debugTagged(TAG, "onActionAddOrRemoveBrareFen widgetId: $widgetId, visible: $state")
            SharePhotoRepository.updateFlag(requireContext(), widgetId, state)
            if (state && shareId != null) {
                checkAndUpdateBrareFen(requireContext(), widgetId, shareId)
            }
        }
    }

    /**
     * Launches its own IO coroutine, so the caller does not wait. A sync is started only when the
     * repository reports the widget as in progress; otherwise nothing happens.
     */
    private fun checkAndUpdateBrareFen(context: Context, widgetId: Int, shareId: String) {
        AppDispatchers.io.launch {
            val inProgress = SharePhotoRepository.isInProgress(context, widgetId)
            if (inProgress) {
                BrareFenRegistry.getOrCreate(context, widgetId).syncServerPhotos(shareId)
            }
        }
    }

    /**
     * collectLatest cancels the block that is still running when a new change arrives, so during
     * rapid changes only the latest one completes. Changes for ids that this provider does not own
     * are dropped before any card is built.
     */
    private fun observeShareConfig() {
        AppDispatchers.io.launch {
            // Only the first component of each emitted change is used, as the widget id.
            QuareVanRepo.getChanges().collectLatest { (appWidgetId) ->
                CardLabLogger.debugTagged(TAG, "onShareConfigChanged, collectLatest widgetId:$appWidgetId")
                val context = this@DalnoMexRectangleProvider.getContext() ?: return@collectLatest
                val pkgName = context.packageName ?: return@collectLatest
                val ids = getWidgetIds(getContext()!!)
                if (!ids.contains(appWidgetId)) {
                    return@collectLatest
                }
                val bundle = CardWidgetManager.obtain(getContext()!!).getWidgetBundle(appWidgetId)
                val result = PhotoUtils.obtainPhotoConfig(getContext()!!, appWidgetId)
                val cardInfo = buildAndBindCard(getContext()!!, pkgName, bundle, appWidgetId, result)
                // The full card JSON is pushed, not a partial update; nothing is pushed when
                // container is null.
                container?.pushAppWidgetUpdate(appWidgetId, cardInfo.json)
            }
        }
    }

    /**
     * Maps the mono flag and size to ids 1–4. For example, mono on at 2x2 gives 2, and mono off at
     * another size gives 3.
     */
    override fun getStickerLayoutId(isMonoOpen: Boolean, isSpan2x2Size: Boolean): Int {
        return if (isMonoOpen) {
            if (isSpan2x2Size) 2 else 4
        } else {
            if (isSpan2x2Size) 1 else 3
        }
    }

    /**
     * Must match the string registered with FragmentRegistry in onCreate.
     */
    override fun getWidgetTag(): String = "com.taltato.hearthstone.authority.PHOTO.rectangle"

    override fun getWidgetMode(): Int = 2

    /**
     * A 2x2-size widget gets the 1x1 placeholder layout; any other size gets the 2x1 layout.
     */
    override fun getPlaceholderLayoutId(is2x2Size: Boolean): Int {
        return if (is2x2Size) {
            R.layout.card_photo_rectangle_item_1x1
        } else {
            R.layout.card_photo_rectangle_item_2x1
        }
    }

    /**
     * frameOpen equal to 1 selects the padded variants; any other value, including 0, selects the
     * unpadded layouts.
     */
    override fun getLayoutId(is2x2Size: Boolean, config: PhotoConfigBean): Int {
        return if (config.frameOpen == 1) {
            if (is2x2Size) R.layout.card_photo_rectangle_padding_1x1
            else R.layout.card_photo_rectangle_padding_2x1
        } else {
            if (is2x2Size) R.layout.card_photo_rectangle_1x1 else R.layout.card_photo_rectangle_2x1
        }
    }

    /**
     * The share layout is always a 1x1 variant whatever the widget size; only the frame flag
     * changes it.
     */
    override fun getShareLayoutId(config: PhotoConfigBean): Int {
        return if (config.frameOpen == 1) R.layout.card_photo_aod_rectangle_padding_1x1
        else R.layout.card_photo_aod_rectangle_1x1
    }

    /**
     * The same drawable is returned for every size.
     */
    override fun getPlaceholderImageRes(isSpan2x2Size: Boolean): Int {
        return R.drawable.photo_default_image
    }

    /**
     * 用於更新Share Widget的轮播图
     */
    private suspend fun refreshPhotoPager(widgetId: Int, imageUri: Uri?, photoPosition: Int, stickerInfo: ShareStickerInfo?) {
        // The bundle is read on the IO dispatcher. The refresh stops if the container is null or
        // returns no bundle.
        val widgetBundle = withContext(Dispatchers.IO) {
            container?.getWidgetBundle(widgetId)
        } ?: return

        val pkgName = getContext()?.packageName ?: return
        val result = PhotoUtils.obtainPhotoConfig(getContext()!!, widgetId)
        // Its width and height are read after buildCardInfo has received it, and the page is sized
        // from those values.
        val wLayout = WidgetLayoutParams()
        val cardInfo = buildCardInfo(getContext()!!, pkgName, widgetBundle, widgetId, result, wLayout)
        val pagerPart = ViewPagerView(R.id.view_pager)
        val layout = refreshCardParts(getContext()!!, imageUri, widgetId, wLayout.width, wLayout.height, stickerInfo, photoPosition)
        // Only the page at photoPosition is replaced. When checkStickerVisibility returns true,
        // the pager's current item is left where it is; otherwise it jumps there without
        // animation.
        pagerPart.setItemView(photoPosition, layout)
        val isPause = checkStickerVisibility(getContext()!!, widgetId)
        if (!isPause) {
            pagerPart.setCurrentItemSmooth(photoPosition, false)
        }
        pagerPart.setCyclePlay(true)
        cardInfo.addViews(pagerPart)
        // The third argument is false in this partial update of the card JSON.
        container?.partUpdateAppWidget(widgetId, cardInfo.json, false)
    }

    /**
     * Looks up the stored URI for the image, switches it to the mono path when grayscale is on,
     * and finds that URI's index among the widget's configs. For example, with monoOpen 1,
     * "picture/normal/a.jpg" becomes "picture/mono/a.jpg", and if it sits at index 3, page 3 is
     * redrawn; if it is not found, nothing is redrawn.
     */
    private suspend fun refreshStickerInfo(widgetId: Int, imageId: String, stickerInfo: ShareStickerInfo?) {
        CardLabLogger.debugTagged(TAG, "refreshStickerInfo stickerInfo: $stickerInfo")
        val uri = SharePhotoDatabase.instance(requireContext()).sharePhotoDao().getPhotoUri(imageId, widgetId) ?: return
        CardLabLogger.debugTagged(TAG, " refreshStickerInfo normalTypePhotoUri: $uri")
        val result = PhotoUtils.obtainPhotoConfig(getContext()!!, widgetId)
        // grayscale mode shows the mono copy of the picture
        val photoUri = if (result.monoOpen == 1) {
            uri.replace("picture/normal/", "picture/mono/")
        } else uri
        // When the store has no configs for the widget, the refresh stops here.
        val photoUris = MultiRecordStore.obtain(
            requireContext(), widgetId
        ).getConfigs(widgetId)?.map { it.toString() } ?: return
        val reactionItemPosition = photoUris.indexOf(photoUri)
        CardLabLogger.debugTagged(TAG, "refreshStickerInfo photoUri: $photoUri, reactionItemPosition: $reactionItemPosition")
        if (reactionItemPosition > -1) {
            refreshPhotoPager(widgetId, Uri.parse(photoUri), reactionItemPosition, stickerInfo)
        }
    }

    /**
     * The sticker method launches its work asynchronously and falls through to return null.
     * getBrareFenInfos returns its result synchronously. Every other method is passed to the base
     * class.
     */
    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        when {
            method == "call_method_add_or_update_sticker" -> {
                // The -1 fallback applies only when extras is null; a missing key reads as 0 from
                // getInt. A sticker is applied only with a non-null sticker and an id other than
                // -1.
                val widgetId = extras?.getInt("key_widget_Id") ?: -1
                val stickerInfo = extras?.getParcelable("key_share_Sticker_info", ShareStickerInfo::class.java)
                if (stickerInfo != null) {
                    if (widgetId != -1) {
                        addOrUpdateSticker(widgetId, stickerInfo)
                    }
                }
            }

            method == "getBrareFenInfos" -> {
                // Blocks the calling thread until queryBrareFenImageInfo's runBlocking finishes.
                val infos = queryBrareFenImageInfo(extras?.getInt("key_widget_Id") ?: -1)
                val bundle = Bundle()
                bundle.putParcelable("key_share_widget_image_infos", infos)
                return bundle
            }

            else -> {
                return super.call(authority, method, arg, extras)
            }
        }
        return null
    }

    /**
     * The sticker JSON is written to the database (with 0 as the third argument) before the pager
     * is refreshed, so the redraw runs after the stored record is updated.
     */
    override fun addOrUpdateSticker(widgetId: Int, stickerInfo: ShareStickerInfo) {
        AppDispatchers.io.launch {
            CardLabLogger.debugTagged(
                TAG, "addOrUpdateSticker imageId: ${stickerInfo.id}, stickerInfoJson: ${stickerInfo.jsonStr}"
            )
            SharePhotoDatabase.instance(requireContext()).sharePhotoDao().updateStickerInfo(stickerInfo.id, stickerInfo.jsonStr, 0)
            refreshStickerInfo(widgetId, stickerInfo.id, stickerInfo)
        }
    }

    /**
     * A status of -1 gives an empty result with hasData false. Otherwise status is used as an
     * index into the store's URIs to mark the photo currently shown. Database rows are mapped to
     * ImageInfo and kept only if their URI contains some store URI. Store URIs left unmatched get
     * placeholder entries.
     */
    private fun queryBrareFenImageInfo(widgetId: Int): BrareFenImageInfo? {
        return runBlocking {
            val ctx = this@DalnoMexRectangleProvider.getContext() ?: return@runBlocking null
            val status = MultiRecordStore.obtain(ctx, widgetId).getStatus(widgetId)
            if (status == -1) {
                return@runBlocking BrareFenImageInfo(imageInfos = emptyList(), hasData = false)
            } else {
                val uris = MultiRecordStore.obtain(ctx, widgetId).queryConfigs(widgetId, 1)
                // When the URI list is null or empty, selectedUri is null; its string form "null"
                // then matches no row, so nothing is marked as shown.
                val selectedUri = uris?.takeIf { it.isNotEmpty() }?.get(status)
                val currentImageId = withContext(Dispatchers.IO) {
                    SharePhotoDatabase.instance(ctx).sharePhotoDao().getImageIdByUri(widgetId, selectedUri.toString())
                }
                val funcImageInfos = withContext(Dispatchers.IO) {
                    SharePhotoDatabase.instance(ctx).sharePhotoDao().queryRecordsByWidgetId(widgetId)?.map {
                        CardLabLogger.debugTagged(
                            TAG, "abc getBrareFenInfos, currentImageId:$currentImageId，" +
                                    " imageId:${it.imageId}" +
                                    ",it.localImageUri:${it.localImageUri}" +
                                    ", it.localFilePath:${it.localFilePath}" +
                                    " it.selectedUri:$selectedUri"
                        )
                        ImageInfo(
                            it.imageId,
                            it.localImageUri,
                            it.userId,
                            it.stickerInfo,
                            isCurrentShowOnHost = it.localImageUri == selectedUri.toString(),
                            it.timestamp
                        )
                    }
                }
                // Matching here is by substring (contains), while the next step compares exact
                // strings, so a row kept here can still leave its store URI counted as missing.
                val retImageInfos = funcImageInfos?.filterTo(arrayListOf<ImageInfo>()) { info ->
                    uris?.any {
                        (info.localImageUri ?: "").contains(it.toString())
                    } == true
                }
                // Example: store URIs [u1, u2, u3] with rows matching only u1 and u2 gives sizes 3
                // and 2, so u3 is appended as a placeholder.
                if ((uris?.size ?: 0) != (retImageInfos?.size ?: 0)) {
                    val existsUrls = retImageInfos?.map { item ->
                        item.localImageUri
                    }
                    val notExistsUris = uris?.filter { item ->
                        existsUrls?.contains(item.toString()) != true
                    }
                    val imageInfos = retImageInfos ?: arrayListOf()
                    notExistsUris?.forEach {
                        // A placeholder has an empty id, empty user and sticker fields, and
                        // timestamp -1; it is marked as shown when it equals the selected URI.
                        val info = ImageInfo("", it.toString(), "", "", it.toString() == selectedUri.toString(), -1)
                        imageInfos.add(info)
                    }
                    return@runBlocking BrareFenImageInfo(imageInfos = imageInfos, hasData = uris?.isNotEmpty() == true)
                }
                // This point is reached only when the counts match. A null here means the database
                // returned no list and the store had no URIs.
                return@runBlocking if (retImageInfos != null) {
                    BrareFenImageInfo(imageInfos = retImageInfos, hasData = uris?.isNotEmpty() == true)
                } else null
            }
        }
    }

    /**
     * The radius is 20dp scaled by height over 172dp. This applies outside AOD, and in AOD when
     * spanX is 4 or 5; other AOD spans use a fixed 20dp. With the frame open outside AOD, the
     * radius is 0. For example, a height equal to 172dp in pixels gives exactly 20dp, and half
     * that height gives 10dp.
     */
    override fun calculateCornerSize(context: Context, spanX: Int, spanY: Int, height: Int, isAod: Boolean, isFrameOpen: Int): Float {
        return if (isAod) {
            if (spanX == 4 || spanX == 5) {
                (DisplayUtils.dp2px(context, 20) * height * 1f) / DisplayUtils.dp2px(context, 172)
            } else {
                DisplayUtils.dp2px(context, 20).toFloat()
            }
        } else {
            (DisplayUtils.dp2px(context, if (isFrameOpen == 1) 0 else 20) * height * 1f) / DisplayUtils.dp2px(context, 172)
        }
    }

    override fun getWidgetIds(context: Context): IntArray {
        return getWidgetIdsForProvider(context)
    }

    /**
     * Only the photo count key is answered; every other key returns null.
     */
    override fun getWidgetConfigInfo(widgetId: Int, configKey: String, extras: Bundle?): Bundle? {
        if (configKey == "photo_widget_photo_count") {
            val count = PhotoManagers.countPictures(requireContext(), widgetId)
            return Bundle().apply {
                putInt("photo_widget_photo_count", count)
            }
        }
        return null
    }

    /**
     * Blocks the caller while it reads the photo config. It serializes only the frame and
     * grayscale flags, and returns null if Gson throws.
     */
    override fun getBrareFenConfig(widgetId: Int, extras: Bundle?): String? {
        CardLabLogger.debugTagged(TAG, " getBrareFenConfig widgetId: $widgetId")
        return runBlocking {
            val config = PhotoUtils.obtainPhotoConfig(getContext()!!, widgetId)
            val brareFenConfig = BrareFenConfig(
                frame = config.frameOpen,
                grayscale = config.monoOpen
            )
            return@runBlocking try {
                Gson().toJson(brareFenConfig)
            } catch (exception: Throwable) {
                null
            }
        }
    }

    /**
     * Returns without saving anything when extras or widget_config is missing, when the JSON fails
     * to parse or parses to null, or when there is no context.
     */
    private suspend fun loadWidgetConfig(extras: Bundle?, widgetId: Int) {
        if (extras == null) {
            return
        }
        val argConfig = extras.getString("widget_config")
        if (argConfig != null) {
            val config = try {
                Gson().fromJson(argConfig, BrareFenConfig::class.java)
            } catch (exception: Throwable) {
                null
            } ?: return
            val context = getContext() ?: return
            PhotosSettingRepo.saveGrayscalePreviewOpenSwitch(context, widgetId, config.grayscale)
            PhotosSettingRepo.saveFrameOpenSwitch(context, widgetId, config.frame)
        }
    }

    /**
     * Builds one pager page: the photo cropped to fill, plus a sticker layer. The sticker is shown
     * only when the repository reports the widget active and checkStickerVisibility returns false.
     * Frame-dependent padding is applied to a copy of the sticker info.
     */
    private suspend fun refreshCardParts(
        context: Context,
        uri: Uri?,
        widgetId: Int,
        width: Int,
        height: Int,
        stickerInfo: ShareStickerInfo?,
        updateItemPosition: Int
    ): LayoutDescriptor {
        val result = PhotoUtils.obtainPhotoConfig(context, widgetId)
        val isFrameOpen = result.frameOpen == 1
        val isActive = SharePhotoRepository.isActive(context, widgetId)
        val isPause = checkStickerVisibility(context, widgetId)
        // Always passing true means every page uses the 1x1 placeholder layout, whatever the
        // widget's size.
        val bgLayout = getPlaceholderLayoutId(true)
        val backgroundLayer = LayoutDescriptor(bgLayout)
        val stickerView = StickerViewElement(R.id.fl_sticker_container)
        // When no sticker info is given, visibility is still set but no sticker is attached.
        stickerView.setStickerVisible(isActive && !isPause)
        val tempStickerInfo = stickerInfo?.applyStickerPadding(context, isFrameOpen)
        tempStickerInfo?.let { stickerView.setSticker(it) }
        CardLabLogger.debugTagged(TAG, "partRefreshCardInfo updateItemPosition: $updateItemPosition}")
        val imageViewPart = ImageViewElement(R.id.iv)
        // A null URI leaves the image unset, but the crop mode is still applied.
        uri?.let { imageViewPart.setImageURI(it) }
        imageViewPart.setScaleType(ImageView.ScaleType.CENTER_CROP)
        backgroundLayer.addViewInfo(imageViewPart, stickerView)
        return backgroundLayer
    }
}
