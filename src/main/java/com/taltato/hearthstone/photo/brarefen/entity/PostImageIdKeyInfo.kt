/*
 * Pairs an image id with its storage key, both read from JSON.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class PostImageIdKeyInfo(
    @SerializedName("imageId")
    val imageId: String,

    @SerializedName("imageS3Key")
    val imageS3Key: String
)
