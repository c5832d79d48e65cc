/*
 * Holds the flag deciding whether the news skip dialog config is fetched.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

data class NewsConfig(
    @SerializedName(value = "fetch_dialog_config")
    val fetchDialogConfig: Boolean
)
