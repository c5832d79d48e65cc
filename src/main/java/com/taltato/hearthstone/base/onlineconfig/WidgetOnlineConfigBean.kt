/*
 * Wraps the response whose content array holds WidgetConfig entries.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

data class WidgetOnlineConfigBean(
    @SerializedName("content")
    val content: List<WidgetConfig>
)
