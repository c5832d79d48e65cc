/*
 * Storage region and key that locate one posted image.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class PostImageInfo(
    @SerializedName("s3Region")
    val s3Region: String,

    @SerializedName("s3Key")
    val s3Key: String

)
