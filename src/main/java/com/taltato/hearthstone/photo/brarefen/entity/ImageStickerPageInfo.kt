/*
 * Response wrapper whose Gson-filled data field holds one ImageStickerPageData, which both
 * getDataValue and getData return.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

class ImageStickerPageInfo : BaseResponse() {
    @SerializedName("data")
    private var data: ImageStickerPageData? = null

    override fun getDataValue() : ImageStickerPageData? = data

    fun getData() : ImageStickerPageData? = data
}
