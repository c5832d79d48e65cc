/*
 * Describes one dialog set: a version and a range of clip numbers given by startIndex and count,
 * read from JSON by Gson.
 */
package com.taltato.news_service.network.skipdialog

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DialogsInfo(
    @SerializedName("version") val version: Int,
    @SerializedName("start_index") val startIndex: Int,
    @SerializedName("count") val count: Int,
) {
    fun isUpdate(local: DialogsInfo?): Boolean {
        // A lower or equal remote version alone is not a change, but any difference in count or
        // startIndex is.
        return local == null ||
                version > local.version ||
                count != local.count ||
                startIndex != local.startIndex
    }
}
