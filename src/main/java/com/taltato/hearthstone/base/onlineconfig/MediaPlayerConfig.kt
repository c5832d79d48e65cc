/*
 * Holds the media player card's app black list from the widget config JSON.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

data class MediaPlayerConfig(
    @SerializedName(value = "app_black_list")
    val appBlackList: List<String>
)
