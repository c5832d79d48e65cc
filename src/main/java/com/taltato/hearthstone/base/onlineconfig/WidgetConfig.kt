/*
 * Groups one online widget config entry, as Gson parses it, into a version and one sub-config per
 * feature.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

/**
 * Each sub-config binds to its snake_case key and is nullable, so missing sections read as null.
 */
data class WidgetConfig(
    @SerializedName("version")
    val version: Int?,
    @SerializedName("media_player_config")
    val mediaConfig: MediaPlayerConfig?,
    @SerializedName("screen_time_config")
    val screenTimeConfig: ScreenTimeConfig?,
    @SerializedName("third_party_intent_config")
    val thirdPartyIntentConfig: ThirdPartyIntentConfig?,
    @SerializedName("date_config")
    val dateConfig: DateConfig?,
    @SerializedName("news_config")
    val newsConfig: NewsConfig?,
)
