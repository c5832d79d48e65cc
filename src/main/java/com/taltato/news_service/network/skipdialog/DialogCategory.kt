/*
 * Holds the general, easter-egg and last dialog sets that Gson reads from JSON, and decides
 * whether a fetched copy differs from the stored one.
 */
package com.taltato.news_service.network.skipdialog

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DialogCategory(
    @SerializedName("general") val general: DialogsInfo,
    @SerializedName("easter_egg") val easterEgg: DialogsInfo,
    @SerializedName("last") val last: DialogsInfo,
) {
    /**
     * True when nothing is stored yet or any one of the three sets reports a change.
     */
    fun isUpdate(local: DialogCategory?): Boolean {
        return local == null ||
                general.isUpdate(local.general) ||
                easterEgg.isUpdate(local.easterEgg) ||
                last.isUpdate(local.last)
    }
}
