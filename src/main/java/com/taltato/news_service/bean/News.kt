/*
 * Gson response envelope with a code, a PodcastData payload and a message, each nullable because
 * the JSON may leave it out.
 */
package com.taltato.news_service.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class News(
    @SerializedName("code")
    val code: String?,
    @SerializedName("data")
    val data: PodcastData?,
    @SerializedName("msg")
    val msg: String?
)
