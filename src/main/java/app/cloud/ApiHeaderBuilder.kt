/*
 * Builds the JSON request headers for the shared-widget API and picks its base URL. Each call
 * stamps the current time, sends it as a header, and signs it with an MD5 hash of a stored app key
 * joined to that same timestamp. The keys and the production URL come from SecurityKeyProvider
 * under the one name "CardHttpLib".
 */
package app.cloud

import android.content.Context
import android.util.Log
import security.keys.SecurityKeyProvider
import java.nio.charset.Charset
import java.security.MessageDigest

object ApiHeaderBuilder {
    private fun getAppKey(context: Context): String {
        return SecurityKeyProvider.getOrCreate("CardHttpLib").getFirstKey(context)
    }

    /**
     * Each byte is masked to 0–255 and left-padded with '0' below 0x10, so 0x0A becomes "0a" and a
     * 16-byte digest gives 32 lowercase hex characters. Returns null on any exception.
     */
    private fun md5Hex(s: String): String? {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val utf8: Charset = Charset.forName("UTF-8")
            val digest = md.digest(s.toByteArray(utf8))
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                val v = b.toInt() and 0xFF
                if (v < 0x10) sb.append('0')
                sb.append(Integer.toHexString(v))
            }
            sb.toString()
        } catch (e: Exception) {
            Log.e("NTWidget-Share", "md5 exception:${e.message}")
            null
        }
    }

    fun buildHeaders(context: Context, token: String?): Map<String, String> {
        // The same timestamp string goes into both the header and the hash, so the two always
        // match.
        val timestamp = System.currentTimeMillis().toString()
        return LinkedHashMap<String, String>().apply {
            put("Content-Type", "application/json")
            put("timestamp", timestamp)
            put("api_version", "1")
            // Authorization is left out when token is null, and auth is left out when hashing
            // returns null.
            token?.let { put("Authorization", "Bearer $it") }
            md5Hex(getAppKey(context) + timestamp)?.let { put("auth", it) }
        }
    }

    fun getBaseUrl(context: Context, isTestEnv: Boolean): String {
        return if (isTestEnv) {
            "https://shared-widget-test.example/sharedWidget/"
        } else {
            // Production uses the provider's second key as the base URL.
            SecurityKeyProvider.getOrCreate("CardHttpLib").getSecondKey(context)
        }
    }
}
