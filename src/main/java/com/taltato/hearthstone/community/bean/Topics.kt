package com.taltato.hearthstone.community.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Response of community-widget/topic/v1/getTopics. Gson fills fields by reflection, so every
 * field is nullable for missing JSON keys.
 */
@Keep
data class Topics(
    @SerializedName("code")
    val code: String?,
    @SerializedName("data")
    val data: TopicsData?,
    @SerializedName("msg")
    val msg: String?,
)

/**
 * One version of the topic list; the version keys the processed images on disk.
 */
@Keep
data class TopicsData(
    @SerializedName("version")
    val version: Int?,
    @SerializedName("topics")
    val topics: List<Topic?>?,
)
