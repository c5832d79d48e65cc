/*
 * Pairs a version number with a podcast list that Gson fills from the JSON key news, which may be
 * null.
 */
package com.taltato.news_service.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PodcastData(
    @SerializedName("version")
    val version: Long,
    @SerializedName("news")
    val podcasts: List<Podcast>?,
)
