/*
 * Gson model for one page of image and sticker posts, with page number, page size, total count,
 * first-request time and the item list.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

data class ImageStickerPageData(
    @SerializedName("pageNo")
    val pageNo: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("totalSize")
    val totalSize: Int,
    @SerializedName("firstPageRequestTime")
    val firstPageRequestTime: String,
    @SerializedName("pageData")
    val pageItemList: List<ImageStickerPageItem>? = null,
)
