/*
 * Gson request body for deleting shared images, where shareId, s3Region, the image list and the
 * receiver id are required and the other fields default to null. Property and JSON names differ:
 * location is sent as userLocation and msgReceiverId as deviceId.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class DeleteImageReqInfo(
    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("shareLocation")
    val shareLocation: String? = null,

    @SerializedName("userLocation")
    val location: String? = null,

    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("s3Region")
    val s3Region: String,

    @SerializedName("imageInfoList")
    val imageInfoList: List<DeleteImageRequestInfo>,

    @SerializedName("deviceId")
    val msgReceiverId: String,
)
