/*
 * Holds the screen time card's app filter list from the widget config.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

data class ScreenTimeConfig(
    @SerializedName(value = "app_filter_list")
    val appFilterList: List<String>
)
