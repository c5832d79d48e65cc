/*
 * Request body for posting images: a share id, a region with its key list, and optional location
 * and user fields.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * Two names differ from their JSON keys: location is sent as userLocation and msgReceiverId as
 * deviceId.
 */
data class PostImageReqInfo(
    @SerializedName("shareLocation")
    val shareLocation: String? = null,
    @SerializedName("userLocation")
    val location: String? = null,
    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("imageS3KeyList")
    val imageS3KeyList: List<String>,

    @SerializedName("s3Region")
    val s3Region: String,

    @SerializedName("deviceId")
    val msgReceiverId: String
)
