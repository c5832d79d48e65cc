/*
 * Response wrapper whose JSON "data" array parses into image id and key pairs.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

class PostImageData : BaseResponse() {
    @SerializedName("data")
    var data: List<PostImageIdKeyInfo>? = null
        private set

    /**
     * Returns null when the response had no "data" key.
     */
    override fun getDataValue(): List<PostImageIdKeyInfo>? {
        return data
    }
}
