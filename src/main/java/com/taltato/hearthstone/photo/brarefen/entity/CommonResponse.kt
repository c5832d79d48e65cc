/*
 * Response body whose "data" field Gson fills with any JSON value, which getDataValue returns
 * unchanged.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

class CommonResponse : BaseResponse() {
    @SerializedName("data")
    private var data: Any? = null

    override fun getDataValue(): Any? = data
}
