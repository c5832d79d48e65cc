/*
 * Gson model for one shared post in a page: post, share and user ids, the user's location, a share
 * location read from the JSON key location, a numeric post type, an optional image or sticker, and
 * the creation time.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class ImageStickerPageItem(
    @SerializedName("id") val id: String,
    @SerializedName("shareId") val shareId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("userLocation") val userLocation: String,
    @SerializedName("location") val shareLocation: String,
    @SerializedName("postType") val postType: Int,
    @SerializedName("postImage")  val postImage: PostImageInfo? = null,
    @SerializedName("postSticker")  val postSticker: PostStickerInfo? = null,
    @SerializedName("createTime") val createTime: String
)
