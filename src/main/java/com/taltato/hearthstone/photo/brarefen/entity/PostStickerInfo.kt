/*
 * A sticker placed on a shared image, given by that image's id, a sticker code and an extra info
 * string.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class PostStickerInfo(
    @SerializedName("shareImageId")
    val shareImageId: String,

    @SerializedName("stickerCode")
    val stickerCode: String,

    @SerializedName("extraInfo")
    val extraInfo: String

)
