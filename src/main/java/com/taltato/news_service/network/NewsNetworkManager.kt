/*
 * Builds signed request headers and obtains the NewsApi instance for the news server. Each header
 * set carries the current millisecond timestamp and an auth value hashed from the API key plus
 * that same timestamp, so the two must come from one buildHeaders call.
 */
package com.taltato.news_service.network

import android.annotation.SuppressLint
import android.content.Context
import news.util.AppLogger
import java.security.MessageDigest

object NewsNetworkManager {
    private const val DEBUG = false
    private const val TAG = "NewsNetworkManager"

    private const val BASE_URL_NEWS = "news"

    const val MD5 = "MD5"

    private const val TIMESTAMP = "timestamp"
    private const val AUTH = "auth"
    private const val CONTENT_TYPE = "Content-Type"
    private const val CONTENT_TYPE_JSON = "application/json"

    data class HttpsConfig(
        val apiKey: String,
        val url: String
    )

    private fun getServerConfig(context: Context): HttpsConfig {
        return HttpsConfig(
            NewsNetConfig.getServerApiKey(context),
            NewsNetConfig.getServerUrl(context)
        )
    }

    @SuppressLint("GetInstance")
    private fun md5(content: String): String? {
        // Any failure here, such as an unsupported digest, makes md5 return null, and buildHeaders
        // then sends no auth header.
        val hash: ByteArray = try {
            MessageDigest.getInstance(MD5).digest(content.toByteArray(charset("UTF-8")))
        } catch (e: Exception) {
            AppLogger.logger.error(TAG, "md5 exception:" + e.message)
            return null
        }
        val hex = StringBuilder(hash.size * 2)
        for (b in hash) {
            // Masking gives 0..255, and values below 16 get a leading zero so each byte is two hex
            // characters: byte -1 becomes "ff", byte 10 becomes "0a", and the 16-byte MD5 gives 32
            // characters.
            val value = b.toInt() and 0xFF
            if (value < 0x10) hex.append("0")
            hex.append(Integer.toHexString(value))
        }
        return hex.toString()
    }

    fun buildHeaders(context: Context, cacheType: Int? = null): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        val headers = mutableMapOf<String, String>()
        headers[CONTENT_TYPE] = CONTENT_TYPE_JSON
        headers[TIMESTAMP] = timestamp
        headers["is-cache-api"] = "true"
        // The auth header is the MD5 hex of the API key followed by the timestamp.
        md5(
            "${getServerConfig(context).apiKey}$timestamp"
        )?.let {
            headers[AUTH] = it
        }
        // The cache-type header is added only when a value is passed, so 2 is sent as "2".
        cacheType?.let {
            headers["requestCacheType"] = "$it"
        }
        return headers
    }

    suspend fun getNetWorkApiOrJoin(context: Context): NewsApi? {
        return NewsNetConfig.getNetWorkApiOrJoin(
            context,
            getServerConfig(context).url,
            NewsApi::class.java
        )
    }
}
