/*
 * One image entry in a delete request, keyed by its S3 key; imageId defaults to empty and
 * msgReceiverId serializes as deviceId.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class DeleteImageRequestInfo(
    @SerializedName("imageId")
    val imageId: String = "",

    @SerializedName("imageS3Key")
    val imageS3Key: String,

    @SerializedName("deviceId")
    val msgReceiverId: String
)
