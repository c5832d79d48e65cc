/*
 * Declares the sharing server's endpoints as Retrofit calls. Each takes the auth headers and a
 * string map body and returns a Call of raw JSON that the caller must execute.
 * ShareInfoRequestManager.api builds the implementation.
 */
package app.shareinfo

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

/** The sharing server's calls for a shared pedometer card. */
interface ShareInfoApi {
    @POST("onewayPost/v1/updateWidgetInfo")
    fun updateWidgetInfo(@HeaderMap headers: Map<String, String>, @Body body: Map<String, String?>): Call<JsonObject>

    @POST("onewayPost/v1/postSticker")
    fun postSticker(@HeaderMap headers: Map<String, String>, @Body body: Map<String, String?>): Call<JsonObject>

    @POST("shareInfo/v1/getByShareId")
    fun getByShareId(@HeaderMap headers: Map<String, String>, @Body body: Map<String, String?>): Call<JsonObject>

    /**
     * pageNo and pageSize go into the path, not the body; the repository asks for page 0 with size
     * 1.
     */
    @POST("onewayPost/v1/getOnewayPostsByPage/pageNo/{pageNo}/pageSize/{pageSize}")
    fun getPostsByPage(
        @HeaderMap headers: Map<String, String>, @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int, @Body body: Map<String, String?>
    ): Call<JsonObject>
}
