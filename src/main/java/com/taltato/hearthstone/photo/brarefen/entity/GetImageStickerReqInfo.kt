/*
 * Carries the JSON fields of a sticker request for a share and post type.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * Only firstPageRequestTime is a var, so it can be set after construction; msgReceiverId goes out
 * under the deviceId key.
 */
data class GetImageStickerReqInfo(
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("shareLocation")
    val shareLocation: String? = null,
    @SerializedName("userLocation")
    val location: String? = null,
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("postType")
    val postType: Int,
    @SerializedName("firstPageRequestTime")
    var firstPageRequestTime: String? = null,
    @SerializedName("deviceId")
    val msgReceiverId: String,
)
