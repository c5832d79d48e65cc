/*
 * Builds photo-share and screen-time-share requests from an account, the device receive id and a
 * Bundle of share settings, and sends them through Retrofit services created per call from
 * ApiClientProvider. Four suspend functions return cold Flows that run one synchronous call when
 * collected: they emit the body or data value, or throw ApiException2 on a failed response. The
 * other functions return plain values: ShareResult, a key list, a Boolean or a list of per-image
 * results. getAllShareImages pages through getImageStickerPage, and the two report functions post
 * or delete image keys for a share.
 */
package photo.sync

import android.content.Context
import android.os.Bundle
import app.cardbind.CardWidgetManager
import app.cloud.ApiClientProvider
import app.cloud.ApiException2
import app.cloud.ApiHeaderBuilder
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.cardservice.brarefen.ShareImageInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.DeviceUtil
import com.taltato.hearthstone.photo.brarefen.entity.CommonResponse
import com.taltato.hearthstone.photo.brarefen.entity.DeleteImageReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.DeleteImageRequestInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetImageStickerReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetInteractionHistoryReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetStickerByImageIdReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.ImageStickerPageData
import com.taltato.hearthstone.photo.brarefen.entity.PhotoInteractionHistoryPageItem
import com.taltato.hearthstone.photo.brarefen.entity.PostImageIdKeyInfo
import com.taltato.hearthstone.photo.brarefen.entity.PostImageReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.PostStickerReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.isSuccess
import com.taltato.hearthstone.photo.utils.splitList
import app.brarefen.api.BrareFenApi
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STInteractionHistoryPageItem
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STPostStickerReqInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import telveria.StickerRepository
import widget.settings.NtWidgetLog

object BrareFenNetProxy {

    private const val TAG = "BrareFenNetProxy"
    /**
     * Bundle keys read from the caller's config; every read here passes an empty-string default
     * except the shareId in postStickerFlow, which falls back to "" through the elvis operator.
     */
    private const val SHARE_ID = "key_share_id"
    private const val SHARE_LOCATION = "key_share_location"
    private const val STICKER_CODE = "key_stickerCode"
    private const val EXTRA_INFO = "key_extra_info"
    private const val WIDGET_ID = "key_widget_Id"
    private const val SHARE_IMAGE_ID = "key_share_image_id"
    private const val IMAGE_S3_KEY = "key_image_s3_key"
    private const val IMAGE_S3_REGION = "key_image_s3_region"

    /**
     * Result of the non-flow calls: Success carries untyped data that callers must cast, and Error
     * carries either an HTTP status, -1 after an exception, or null from getSticker.
     */
    sealed class ShareResult {
        data class Success(val data: Any?) : ShareResult()
        data class Error(val code: Int? = null, val msg: String) : ShareResult()
    }

    /**
     * The token becomes firstPageRequestTime. userId and location stay null when no account is
     * stored, so the request can still be built without a login.
     */
    private fun createInteractionHistoryReq(
        context: Context,
        accountInfo: AccountInfo?,
        token: String,
        config: Bundle,
    ): GetInteractionHistoryReqInfo {
        // Bundle.getString with a default returns that default when the key is missing, so a
        // missing share id arrives as an empty string rather than null.
        val shareId = config.getString(SHARE_ID, "")
        val shareLocation = config.getString(SHARE_LOCATION, "")
        val userId = accountInfo?.accountId
        val location = accountInfo?.region

        return GetInteractionHistoryReqInfo(
            shareId = shareId!!,
            shareLocation = shareLocation,
            location = location,
            userId = userId,
            postType = 0,
            firstPageRequestTime = token,
            msgReceiverId = DeviceUtil.getReceiveId(context)
        )
    }

    /**
     * Shared by the photo share; getInteractionHistoryPage builds the same request but sends it
     * through BrareFenApi and returns screen-time items.
     */
    suspend fun getInteractionHistory(
        context: Context,
        config: Bundle,
        pageNumber: Int,
        pageSize: Int,
        token: String
    ): Flow<InteractionHistoryPageBaseInfo<PhotoInteractionHistoryPageItem>?> {
        // Nothing below runs until the flow is collected, so the require check and every request
        // failure surface in the collector, not at the call site.
        return flow {
            require(pageNumber >= 0) { "pageNumber must be greater than or equal to 0" }

            val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)

            val interactionHistoryReq = createInteractionHistoryReq(
                context = context,
                accountInfo = accountInfo,
                token = token,
                config = config
            )

            // execute() is the blocking Retrofit call, so it runs on whatever thread is collecting
            // this flow.
            val photoPostApi =
                ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
            val response = photoPostApi.getInteractionHistory(
                headers = ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken),
                pageNo = pageNumber,
                pageSize = pageSize,
                getInteractionHistoryReqInfo = interactionHistoryReq,
            ).execute()

            // A failed response ends the flow with ApiException2 carrying the HTTP message, and
            // nothing is emitted; a successful one emits the data value, which may be null.
            if (!response.isSuccess()) {
                val message = response.message()
                NtWidgetLog.info("xyz shareRepo error message = $message")
                throw ApiException2(message)
            } else {
                val httpInteractionHistory = response.body()?.getDataValue()
                NtWidgetLog.info("xyz getInvertActionHistoryPageData historyPageInfo = $httpInteractionHistory")

                emit(httpInteractionHistory)
            }
        }
    }

    /**
     * Unlike postStickerFlow, this adds the shared image's id, S3 key and S3 region from config,
     * and it sends no widget info.
     */
    private fun createPostStickerReq(
        context: Context,
        accountInfo: AccountInfo?,
        config: Bundle,
    ): PostStickerReqInfo {
        val shareId = config.getString(SHARE_ID, "")
        val shareLocation = config.getString(SHARE_LOCATION, "")
        val stickerCode = config.getString(STICKER_CODE, "")
        val extraInfo = config.getString(EXTRA_INFO, "")
        val widgetId = config.getString(WIDGET_ID, "")
        val receiveId = DeviceUtil.getReceiveId(context)
        val userId = accountInfo?.accountId
        val location = accountInfo?.region

        // These three keys identify which shared image the sticker belongs to; each is an empty
        // string when the bundle lacks it.
        val imageId = config.getString(SHARE_IMAGE_ID, "")
        val imageS3Key = config.getString(IMAGE_S3_KEY, "")
        val imageS3Region = config.getString(IMAGE_S3_REGION, "")

        return PostStickerReqInfo(
            shareId = shareId!!,
            shareLocation = shareLocation,
            location = location,
            userId = userId,
            shareImageId = imageId,
            imageS3Key = imageS3Key,
            imageS3Region = imageS3Region,
            stickerCode = stickerCode,
            extraInfo = extraInfo,
            shareImageUserId = "shareImageUserId",
            msgReceiverId = receiveId
        )
    }

    /**
     * Photo-share sticker post; it emits the whole CommonResponse body, not an unwrapped data
     * value.
     */
    suspend fun postSticker(
        context: Context,
        config: Bundle,
    ): Flow<CommonResponse?> {
        return flow {
            val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)

            NtWidgetLog.debug(
                TAG,
                "xyz postSticker, userId:${accountInfo?.accountId}, location:${accountInfo?.region}"
            )

            val postStickerReq = createPostStickerReq(
                context = context,
                accountInfo = accountInfo,
                config = config
            )

            val photoPostApi =
                ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
            val response = photoPostApi.postSticker(
                headers = ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken),
                postStickerReqInfo = postStickerReq,
            ).execute()

            // Same failure contract as getInteractionHistory: an exception in the collector
            // instead of an emitted error value.
            if (!response.isSuccess()) {
                val message = response.message()
                NtWidgetLog.info("xyz postSticker error message = $message")
                throw ApiException2(message)
            } else {
                val httpPostSticker = response.body()
                NtWidgetLog.info("xyz postSticker result = $httpPostSticker")

                emit(httpPostSticker)
            }
        }
    }

    /** The screen-time (one-way) share's history page: the same request as getInteractionHistory. */
    suspend fun getInteractionHistoryPage(
        context: Context,
        config: Bundle,
        pageNumber: Int,
        pageSize: Int,
        token: String
    ): Flow<InteractionHistoryPageBaseInfo<STInteractionHistoryPageItem>?> = flow {
        // Kept inside the flow builder, so a negative page number only fails on collection.
        require(pageNumber >= 0) { "pageNumber must be greater than or equal to 0" }
        val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)
        val response = ApiClientProvider.getInstance(context).getRetrofit().create(BrareFenApi::class.java)
            .getInteractionHistoryPage(
                ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken), pageNumber, pageSize,
                createInteractionHistoryReq(context, accountInfo, token, config)
            ).execute()
        if (!response.isSuccess()) throw ApiException2(response.message())
        emit(response.body()?.getDataValue())
    }

    /** Posts a sticker on a screen-time (one-way) share, with the card's widget info. */
    suspend fun postStickerFlow(context: Context, config: Bundle): Flow<CommonResponse?> = flow {
        val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)
        // widgetInfo is read without a default, so it is null when "key_widget_info" is absent.
        val request = STPostStickerReqInfo(
            shareId = config.getString(SHARE_ID) ?: "",
            shareLocation = config.getString(SHARE_LOCATION, ""),
            location = accountInfo?.region,
            userId = accountInfo?.accountId,
            stickerCode = config.getString(STICKER_CODE, ""),
            extraInfo = config.getString(EXTRA_INFO, ""),
            widgetInfo = config.getString("key_widget_info"),
            msgReceiverId = DeviceUtil.getReceiveId(context)
        )
        val response = ApiClientProvider.getInstance(context).getRetrofit().create(BrareFenApi::class.java)
            .postSticker(ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken), request).execute()
        if (!response.isSuccess()) throw ApiException2(response.message())
        emit(response.body())
    }

    /**
     * Fetches page 0 with size 1 for one image and returns only the sticker of the first record
     * found.
     */
    fun getSticker(
        context: Context,
        shareId: String,
        shareLocation: String,
        shareImageId: String,
        userLocation: String,
        accountInfo: AccountInfo
    ): ShareResult {
        val body = GetStickerByImageIdReqInfo(
            shareId,
            shareLocation,
            userLocation,
            accountInfo.accountId,
            shareImageId,
            msgReceiverId = DeviceUtil.getReceiveId(context)
        )
        // Any exception from building or running the call becomes null here, so it takes the same
        // Error path as an unsuccessful response.
        val result = runCatching {
            ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
                .getStickerByImageId(
                    ApiHeaderBuilder.buildHeaders(context, accountInfo.nothingToken),
                    0,
                    1,
                    body
                ).execute()
        }.getOrNull()

        // A successful response with no records still gives Success, with null data.
        return if (result != null && result.isSuccess()) {
            val data = result.body()
            val record = data?.getDataValue()?.pageData?.firstOrNull()
            ShareResult.Success(record?.postSticker)
        } else {
            // When the call threw, there is no response to read, so the message falls back to an
            // empty string.
            ShareResult.Error(msg = result?.message() ?: "", code = null)
        }
    }

    /**
     * The request's share location, location and user id come from the stored share info for
     * shareId rather than from the account, and each is null when no share info is stored.
     */
    fun getImageStickerPage(
        context: Context,
        shareId: String,
        pageNumber: Int,
        pageSize: Int,
        token: String?,
        firstPageRequestTime: String? = null
    ): ShareResult {
        // Both checks run before runCatching, so bad arguments throw IllegalArgumentException to
        // the caller instead of becoming an Error result.
        require(pageSize in 0..10) { "pageSize must be in 0..10" }
        require(pageNumber >= 0) { "pageNumber must be greater than or equal to 0" }
        val shareBaseInfo =
            CardWidgetManager.getInstance(context).getShareImageInfo(shareId)
        val body = GetImageStickerReqInfo(
            shareId,
            shareBaseInfo?.shareLocation,
            shareBaseInfo?.location,
            shareBaseInfo?.userId,
            1,
            firstPageRequestTime,
            DeviceUtil.getReceiveId(context),
        )
        // runCatching is inline, so the returns inside it leave the function directly;
        // getOrDefault is reached only when something throws, which gives Error(-1, "unknown
        // error").
        return runCatching {
            val response =
                ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
                    .getImageStickers(
                        ApiHeaderBuilder.buildHeaders(context, token),
                        pageNumber,
                        pageSize,
                        body
                    )
                    .execute()
            if (response.isSuccessful) {
                val data = response.body()
                return ShareResult.Success(data?.getDataValue())
            } else {
                return ShareResult.Error(response.code(), response.message())
            }
        }.getOrDefault(ShareResult.Error(msg = "unknown error", code = -1))
    }

    /**
     * Requests page 0 first to learn totalSize and the request time, then fetches the remaining
     * pages in order; items without a postImage are skipped.
     */
    fun getAllShareImages(
        context: Context,
        shareId: String,
    ): List<ShareResult> {
        val result = arrayListOf<ShareResult>()
        val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)
        // Sent with each later page request and replaced by the value each successful page
        // returns.
        var firstPageRequestTime: String? = null
        var restPageCount = 0

        val first = getImageStickerPage(
            context,
            shareId,
            0,
            10,
            token = accountInfo?.nothingToken
        )
        // Example: totalSize 23 gives 3 pages, so the loop fetches pages 1 and 2; totalSize 0 or a
        // missing total gives 0 and returns right after page 0.
        if (first is ShareResult.Success) {
            // Number of pages of 10 items, rounded up
            val pageCount =
                (first.data as ImageStickerPageData?)?.totalSize?.run { if (this % 10 == 0) this / 10 else this / 10 + 1 }
            restPageCount = pageCount ?: 0
            firstPageRequestTime =
                first.data?.firstPageRequestTime
            // Page-0 items are added in the order the server returns them, while later pages are
            // sorted by createTime, newest first, before they are added.
            first.data?.pageItemList
                ?.filter { it.postImage != null }
                ?.forEach {
                    result.add(ShareResult.Success(ShareImageInfo(it.id, it.postImage!!.s3Key, it.postImage.s3Region)))
                }
        } else if (first is ShareResult.Error) {
            result.add(first)
        }
        // This also covers a failed first page, whose Error is then the only entry in the result.
        if (restPageCount < 1) {
            return result
        }
        // The range is exclusive, so with restPageCount 1 nothing more is requested.
        for (index in 1..<restPageCount) {
            val restResult =
                getImageStickerPage(
                    context,
                    shareId,
                    index,
                    10,
                    accountInfo?.nothingToken,
                    firstPageRequestTime
                )
            // Every successful page is used. The request time it returns, if any, is sent with the
            // next request.
            if (restResult is ShareResult.Success) {
                firstPageRequestTime =
                    (restResult.data as ImageStickerPageData?)?.firstPageRequestTime
                restResult.data?.pageItemList
                    ?.sortedWith { o1, o2 ->
                        compareValues(o2.createTime, o1.createTime)
                    }
                    ?.filter { it.postImage != null }
                    ?.forEach {
                        result.add(ShareResult.Success(ShareImageInfo(it.id, it.postImage!!.s3Key, it.postImage.s3Region)))
                    }
            } else if (restResult is ShareResult.Error) {
                // The first failed page stops paging; images from earlier pages stay in the
                // result, followed by this Error.
                result.add(restResult)
                break
            }
        }
        return result
    }

    /**
     * Reports newly added images for a share and returns the server's key list, or null when the
     * response is not a success or the call throws.
     */
    fun reportAddedPhotos(
        context: Context,
        shareId: String,
        addImageInfoList: List<ShareImageInfo>,
    ): List<PostImageIdKeyInfo>? {
        val shareBaseInfo = CardWidgetManager.getInstance(context).getShareImageInfo(shareId)
        val keys = addImageInfoList.map { it.fileKey }
        // All keys are reported under the first image's region. An empty list throws
        // NoSuchElementException here, before the runCatching block, so the exception reaches the
        // caller.
        val region = addImageInfoList.first().s3Region
        CardLabLogger.debugTagged(TAG, "reportAddPhotosKeys baseInfo: $shareBaseInfo")
        val reportReq =
            PostImageReqInfo(
                shareBaseInfo?.shareLocation,
                shareBaseInfo?.location,
                shareBaseInfo?.userId,
                shareId,
                keys,
                region,
                DeviceUtil.getReceiveId(context)
            )
        val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)

        // Exceptions are logged and turned into null, so the caller cannot tell a thrown call from
        // an unsuccessful response.
        return runCatching {
            val result =
                ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
                    .postImage(ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken), reportReq).execute()
            if (result.isSuccess()) {
                val data = result.body()
                data?.getDataValue()
            } else {
                null
            }
        }.onFailure {
            NtWidgetLog.error(TAG, "reportAddPhotosKeys error: ${it.message}")
        }.getOrNull()
    }

    /**
     * Sends one delete request per batch and returns true only when every batch succeeds.
     */
    fun reportDeletedPhotos(
        context: Context,
        shareId: String,
        deleteImageInfos: List<ShareImageInfo>,
    ): Boolean {
        // Each block returned by splitList(10) becomes a separate request, carrying its own region
        // and keys.
        val workBlocks = deleteImageInfos.splitList(10)
        val shareBaseInfo = CardWidgetManager.getInstance(context).getShareImageInfo(shareId)
        CardLabLogger.debugTagged(TAG, "reportDeletedPhotoKeys baseInfo: $shareBaseInfo")
        return runCatching {
            // Batches are sent one after another. Batches sent before a failure stay deleted on
            // the server even though the function reports false.
            workBlocks.forEach { batch ->
                val keys = batch.map { image ->
                    DeleteImageRequestInfo(image.imageId, image.fileKey, DeviceUtil.getReceiveId(context))
                }
                // The batch's region comes from its first image, and each key also carries that
                // image's id and the device receive id.
                val reportReq = DeleteImageReqInfo(
                    shareId,
                    shareBaseInfo?.shareLocation,
                    shareBaseInfo?.location,
                    shareBaseInfo?.userId,
                    batch.first().s3Region,
                    keys,
                    DeviceUtil.getReceiveId(context)
                )
                val accountInfo: AccountInfo? = StickerRepository.getAccountInfo(context)
                val response =
                    ApiClientProvider.getInstance(context).getRetrofit().create(PhotoPostApi::class.java)
                        .deleteImage(ApiHeaderBuilder.buildHeaders(context, accountInfo?.nothingToken), reportReq).execute()
                // forEach is inline, so this return leaves reportDeletedPhotos at once and skips
                // the remaining batches.
                if (!response.isSuccess()) {
                    return false
                }
            }
            // Reached only when no batch failed; any exception thrown along the way turns into
            // false through getOrDefault.
            true
        }.getOrDefault(false)
    }
}
