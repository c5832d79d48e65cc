/*
 * Holds one share record as decoded by Gson. The Kotlin names differ from the JSON keys for
 * shareId ("id"), widgetConfig ("widgetInfo") and location ("userLocation").
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * The receiver, widgetConfig, location and updateTime parameters default to null, so Kotlin
 * callers may omit them; every other field must be supplied.
 */
data class ShareInfo(
    @SerializedName("id")
    val shareId: String,

    @SerializedName("userId")
    val userId: String,

    @SerializedName("userName")
    val userName: String,

    @SerializedName("accepted")
    val accepted: Boolean,

    @SerializedName("userAvatar")
    val userAvatar: String,

    @SerializedName("receiver")
    val receiver: String? = null,

    @SerializedName("shareType")
    val shareType: Int,

    @SerializedName("thumbnailUrl")
    val thumbnailUrl: String,

    @SerializedName("widgetName")
    val widgetName: String,

    @SerializedName("widgetInfo")
    val widgetConfig: String? = null,

    @SerializedName("userLocation")
    val location: String? = null,

    @SerializedName("createTime")
    val createTime: String,

    @SerializedName("updateTime")
    val updateTime: String? = null
)
