/*
 * Retrofit suspend endpoints: getTopics posts to a fixed path with caller-supplied headers, such
 * as those from buildHeaders, while fetchUrl GETs any absolute URL.
 */
package app.community

import com.taltato.hearthstone.community.bean.Topics
import com.taltato.net.bean.ApiResult
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface CommunityService {
    @POST("community-widget/topic/v1/getTopics")
    suspend fun getTopics(
        @HeaderMap headers: Map<String, String>,
    ): ApiResult<Topics>

    @GET
    suspend fun fetchUrl(@Url url: String): ApiResult<ResponseBody>
}
