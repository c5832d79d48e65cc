/*
 * Builds JSON request headers carrying a millisecond timestamp, an optional bearer token and an
 * "auth" signature. The signature is the lowercase hex MD5 of the native API key followed by that
 * same timestamp. The native library is loaded in init so getApiKey is callable.
 */
package com.taltato.cardhttp

import android.util.Log
import java.nio.charset.Charset
import java.security.MessageDigest

object HttpConfig {
    private const val TAG = "NTWidget-Share"

    private external fun getApiKey(): String

    fun buildHeaders(accessToken: String?): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        val headers = mutableMapOf<String, String>()
        headers["Content-Type"] = "application/json"
        headers["timestamp"] = timestamp
        if (accessToken != null) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        // If hashing fails the auth header is simply omitted and the map is still returned.
        computeMd5(getApiKey() + timestamp)?.let { headers["auth"] = it }
        return headers
    }

    private fun computeMd5(content: String): String? =
        try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(content.toByteArray(Charset.forName("UTF-8")))
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                // Masking turns the signed byte into 0..255; values below 16 get a leading zero,
                // e.g. 10 gives "0a", so 16 digest bytes become 32 characters.
                val value = b.toInt() and 0xFF
                if (value < 16) {
                    sb.append("0")
                }
                sb.append(Integer.toHexString(value))
            }
            sb.toString()
        } catch (e: Exception) {
            Log.e(TAG, "md5 exception:${e.message}")
            null
        }

    init {
        System.loadLibrary("share-native")
    }
}
