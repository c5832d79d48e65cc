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
import E7.d_2
import G7.a_2
import G7.j_2
import G7.o_2
import G7.s_2

/**
 * Paging endpoints take pageNo and pageSize as path segments named in the route template; every
 * call also takes a caller-supplied header map.
 */
interface PhotoPostApi {

    @o_2("post/v1/getPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getInteractionHistory(
        @j_2 headers: Map<String, String>,
        @s_2("pageNo") pageNo: Int,
        @s_2("pageSize") pageSize: Int,
        @a_2 getInteractionHistoryReqInfo: GetInteractionHistoryReqInfo
    ): d_2<InteractionHistoryData<PhotoInteractionHistoryPageItem>>

    /**
     * T is chosen by the caller, so it has to match the item type the server returns for this
     * route. Nothing here checks that.
     */
    @o_2("post/v1/getPostStickerByImageId/pageNo/{pageNo}/pageSize/{pageSize}")
    fun <T> getStickerByImageId(
        @j_2 headers: Map<String, String>,
        @s_2("pageNo") pageNo: Int,
        @s_2("pageSize") pageSize: Int,
        @a_2 getStickerReqInfo: GetStickerByImageIdReqInfo
    ): d_2<InteractionHistoryData<T>>

    @o_2("post/v1/deleteImage")
    fun deleteImage(
        @j_2 headers: Map<String, String>,
        @a_2 deleteImageReqInfo: DeleteImageReqInfo
    ): d_2<CommonResponse>

    @o_2("post/v1/postImage")
    fun postImage(
        @j_2 headers: Map<String, String>,
        @a_2 postImageReqInfo: PostImageReqInfo
    ): d_2<PostImageData>

    @o_2("post/v1/postSticker")
    fun postSticker(
        @j_2 headers: Map<String, String>,
        @a_2 postStickerReqInfo: PostStickerReqInfo
    ): d_2<CommonResponse>

    /**
     * Same route as getInteractionHistory. Only the request type and the parsed result type
     * differ, so both calls reach one server endpoint.
     */
    @o_2("post/v1/getPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getImageStickers(
        @j_2 headers: Map<String, String>,
        @s_2("pageNo") pageNo: Int,
        @s_2("pageSize") pageSize: Int,
        @a_2 getImageReqInfo: GetImageStickerReqInfo
    ): d_2<ImageStickerPageInfo>
}
