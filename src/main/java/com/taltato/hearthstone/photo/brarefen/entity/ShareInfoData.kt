/*
 * Wraps a response whose "data" JSON field decodes to a ShareInfo, which getDataValue returns.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

class ShareInfoData : BaseResponse() {
    @SerializedName("data")
    var data: ShareInfo? = null
        private set

    override fun getDataValue(): ShareInfo? = data
}
