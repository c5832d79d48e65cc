package com.taltato.hearthstone.community.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One forum topic: its image, its forum page and its podcast audio.
 */
@Keep
data class Topic(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("author")
    val author: String?,
    @SerializedName("imageUrl")
    val imageUrl: String?,
    @SerializedName("podcastUrl")
    val podcastUrl: String?,
    @SerializedName("linkUrl")
    val linkUrl: String?,
    @SerializedName("createTime")
    val createTime: String?,
)
