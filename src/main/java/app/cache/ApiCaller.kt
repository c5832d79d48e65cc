/*
 * Fetches topics through the community service for the given query parameters, and returns null
 * when no service is available for the context.
 */
package app.cache

import android.content.Context
import app.community.ApiCacheHeaders
import com.taltato.hearthstone.community.bean.Topics
import com.taltato.net.bean.ApiResult

class ApiCaller {
  suspend fun fetch(context: Context, param: Map<String, String>): ApiResult<Topics>? {
    val communityService = ApiCacheHeaders.instance.getCommunityService(context) ?: return null
    return communityService.getTopics(param)
  }
}
