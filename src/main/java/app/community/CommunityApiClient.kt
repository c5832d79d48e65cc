package app.community

import android.content.Context
import app.net.apiresult.NetModuleManager
import security.keys.SecurityKeyProvider

/**
 * Community API client singleton.
 * Provides the base URL and the server API key for community requests.
 */
object CommunityApiClient : NetModuleManager() {

    /**
     * isTest selects the third key as the base URL; otherwise the second key is used.
     */
    fun getBaseUrl(context: Context, isTest: Boolean): String {
        return if (isTest) {
            SecurityKeyProvider.getOrCreate().getThirdKey(context)
        } else {
            SecurityKeyProvider.getOrCreate().getSecondKey(context)
        }
    }

    /**
     * Combined with a timestamp to build the auth header.
     */
    fun getServerApiKey(context: Context): String {
        return SecurityKeyProvider.getOrCreate().getFirstKey(context)
    }
}
