/*
 * Declares a Retrofit interface for a photo-post service. Every call is a POST that takes
 * caller-supplied headers through @HeaderMap and a request body object. Each method returns a Call
 * that does nothing until the caller executes or enqueues it. The paged calls put pageNo and
 * pageSize in the URL path rather than in the body, and their responses come back wrapped in
 * paging types.
 */
package photo.sync

import com.taltato.hearthstone.photo.brarefen.entity.CommonResponse
import com.taltato.hearthstone.photo.brarefen.entity.DeleteImageReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetImageStickerReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetInteractionHistoryReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetStickerByImageIdReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.ImageStickerPageInfo
import com.taltato.hearthstone.photo.brarefen.entity.InteractionHistoryData
import com.taltato.hearthstone.photo.brarefen.entity.PhotoInteractionHistoryPageItem
import com.taltato.hearthstone.photo.brarefen.entity.PostImageData
import com.taltato.hearthstone.photo.brarefen.entity.PostImageReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.PostStickerReqInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface PhotoPostApi {

    /**
     * Retrofit inserts the Int path values into the URL as text. For example, pageNo 2 and
     * pageSize 20 request post/v1/getPostsByPage/pageNo/2/pageSize/20.
     */
    @POST("post/v1/getPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getInteractionHistory(
        @HeaderMap headers: Map<String, String>,
        @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int,
        @Body getInteractionHistoryReqInfo: GetInteractionHistoryReqInfo
    ): Call<InteractionHistoryData<PhotoInteractionHistoryPageItem>>

    /**
     * Uses the same InteractionHistoryData response type as getInteractionHistory, so both parse
     * into PhotoInteractionHistoryPageItem entries.
     */
    @POST("post/v1/getPostStickerByImageId/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getStickerByImageId(
        @HeaderMap headers: Map<String, String>,
        @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int,
        @Body getStickerReqInfo: GetStickerByImageIdReqInfo
    ): Call<InteractionHistoryData<PhotoInteractionHistoryPageItem>>

    @POST("post/v1/deleteImage")
    fun deleteImage(
        @HeaderMap headers: Map<String, String>,
        @Body deleteImageReqInfo: DeleteImageReqInfo
    ): Call<CommonResponse>

    /**
     * Among the write calls, this is the only one that returns PostImageData instead of
     * CommonResponse.
     */
    @POST("post/v1/postImage")
    fun postImage(
        @HeaderMap headers: Map<String, String>,
        @Body postImageReqInfo: PostImageReqInfo
    ): Call<PostImageData>

    @POST("post/v1/postSticker")
    fun postSticker(
        @HeaderMap headers: Map<String, String>,
        @Body postStickerReqInfo: PostStickerReqInfo
    ): Call<CommonResponse>

    /**
     * Posts to the same paged path as getInteractionHistory, but sends a GetImageStickerReqInfo
     * body and parses the reply as ImageStickerPageInfo.
     */
    @POST("post/v1/getPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getImageStickers(
        @HeaderMap headers: Map<String, String>,
        @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int,
        @Body getImageReqInfo: GetImageStickerReqInfo
    ): Call<ImageStickerPageInfo>
}
