/*
 * Builds signed JSON request headers for cached community API calls and resolves the production
 * community service. buildHeaders pairs a millisecond timestamp with an MD5 hex digest of the
 * server API key followed by that same timestamp. getCommunityService fetches the non-test base
 * URL from CommunityApiClient and passes it on to obtain the service.
 */
package app.community

import android.content.Context
import com.taltato.hearthstone.common.CardLabLogger
import java.nio.charset.Charset
import java.security.MessageDigest

object ApiCacheHeaders {
    val instance: ApiCacheHeaders get() = this

    private fun md5(s: String): String? {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray(Charset.forName("UTF-8")))

            val digest = md.digest()
            val sb = StringBuilder(digest.size * 2)

            for (b in digest) {
                // Masking with 255 turns the signed byte into 0..255, so -1 becomes 255 and prints
                // as ff.
                val v = b.toInt() and 255
                // Values below 16 get a leading zero so each byte yields exactly two hex digits,
                // for example 10 gives 0a.
                if (v < 16) {
                    sb.append("0")
                }
                sb.append(Integer.toHexString(v))
            }

            return sb.toString()
        } catch (exception: Exception) {
            CardLabLogger.error("md5 exception:${exception.message}")
            return null
        }
    }

    /**
     * @param requestCacheType 请求缓存类型
     * */
    fun buildHeaders(context: Context, requestCacheType: Int? = null): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        val serverApiKey = CommunityApiClient.getServerApiKey(context)
        return buildMap {
            put("Content-Type", "application/json")
            put("timestamp", timestamp)
            put("is-cache-api", "true")
            md5("$serverApiKey$timestamp")?.let { put("auth", it) }
            if (requestCacheType != null) put("requestCacheType", requestCacheType.toString())
        }
    }

    /** Returns the community API service bound to the non-test base URL. */
    suspend fun getCommunityService(context: Context): CommunityService? {
        val baseUrl = CommunityApiClient.getBaseUrl(
            context, false
        )
        return CommunityApiClient
            .getNetWorkApiOrJoin(context, baseUrl, CommunityService::class.java)
    }
}
