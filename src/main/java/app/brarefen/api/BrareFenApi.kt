package app.brarefen.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import com.taltato.hearthstone.photo.brarefen.entity.CommonResponse
import com.taltato.hearthstone.photo.brarefen.entity.GetByShareIdReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.GetInteractionHistoryReqInfo
import com.taltato.hearthstone.photo.brarefen.entity.InteractionHistoryData
import com.taltato.hearthstone.photo.brarefen.entity.ShareInfoData
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STInteractionHistoryPageItem
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STPostStickerReqInfo
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STUpdateWidgetInfo

interface BrareFenApi {
    /**
    * get interaction history.
    *
    * @param headers Request headers.
    * @param pageNo The page number.
    * @param pageSize The size of page.
    * @param getInteractionHistoryReqInfo The object for request param.
    */
    @POST("onewayPost/v1/getOnewayPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getInteractionHistoryPage(
        @HeaderMap headers: Map<String, String>, @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int, @Body getInteractionHistoryReqInfo: GetInteractionHistoryReqInfo
    ): Call<InteractionHistoryData<STInteractionHistoryPageItem>>

    /**
    * post the stickers.
    *
    * @param headers Request headers.
    * @param postStickerReqInfo The object for request param.
    */
    @POST("onewayPost/v1/postSticker")
    fun postSticker(@HeaderMap headers: Map<String, String>, @Body postStickerReqInfo: STPostStickerReqInfo): Call<CommonResponse>

    /**
    * update widget info.
    *
    * @param headers Request headers.
    * @param widgetInfo The object for request param.
    */
    @POST("onewayPost/v1/updateWidgetInfo")
    fun updateWidgetInfo(@HeaderMap headers: Map<String, String>, @Body widgetInfo: STUpdateWidgetInfo): Call<CommonResponse>

    /**
    * get Share Info By Share Id.
    *
    * @param headers Request headers.
    * @param shareIdReqInfo The object for request param.
    */
    @POST("shareInfo/v1/getByShareId")
    fun getByShareId(@HeaderMap headers: Map<String, String>, @Body shareIdReqInfo: GetByShareIdReqInfo): Call<ShareInfoData>
}
