/*
 * Carries the JSON fields of an interaction-history request for a share.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields have no defaults here and must be passed; only postType has a default, which is
 * 0.
 */
data class GetInteractionHistoryReqInfo(
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("shareLocation")
    val shareLocation: String?,
    @SerializedName("userLocation")
    val location: String?,
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("postType")
    val postType: Int = 0,
    @SerializedName("firstPageRequestTime")
    val firstPageRequestTime: String?,
    @SerializedName("deviceId")
    val msgReceiverId: String,
)
