/*
 * Carries the JSON fields of a sticker request for one image of a share.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * shareImageId is nullable but has no default; only firstPageRequestTime defaults to null.
 */
data class GetStickerByImageIdReqInfo(
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("shareLocation")
    val shareLocation: String?,
    @SerializedName("userLocation")
    val location: String?,
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("shareImageId")
    val shareImageId: String?,
    @SerializedName("firstPageRequestTime")
    val firstPageRequestTime: String? = null,
    @SerializedName("deviceId")
    val msgReceiverId: String,
)
