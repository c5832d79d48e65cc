package app.community

import G7.f_2
import G7.j_2
import G7.o_2
import G7.y_2
import com.taltato.hearthstone.community.bean.Topics
import com.taltato.net.bean.ApiResult
import okhttp3.ResponseBody

/**
 * Paths are relative to the base URL the client is built with; fetchUrl takes a full URL per call
 * instead.
 */
interface CommunityService {
    @o_2("community-widget/topic/v1/getTopics")
    suspend fun getTopics(
        @j_2 headers: Map<String, String>,
    ): ApiResult<Topics>

    @f_2
    suspend fun fetchUrl(@y_2 url: String): ApiResult<ResponseBody>
}
