/*
 * Gson-mapped record of one interaction history entry: each property binds to the JSON key of the
 * same name, image and sticker may be absent, and only localImageUri can be reassigned after
 * parsing.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class InteractionHistoryPageItem(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("userLocation")
    val userLocation: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("postType")
    val postType: Int,
    @SerializedName("postImage")
    val postImage: InteractionImage?,
    @SerializedName("postSticker")
    val postSticker: InteractionSticker?,
    @SerializedName("createTime")
    val createTime: String,
    @SerializedName("localImageUri")
    var localImageUri: String,
)
