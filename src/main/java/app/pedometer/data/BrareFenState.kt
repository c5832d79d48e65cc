/*
 * Gson-mapped record of a widget's share state, with each property bound to a snake_case JSON key.
 */
package app.pedometer.data

import com.google.gson.annotations.SerializedName

data class BrareFenState(
    @SerializedName("widget_id")
    val widgetId: Int,
    @SerializedName("share_id")
    val shareId: String,
    @SerializedName("share_state")
    val shareState: Int,
    @SerializedName("widget_visible")
    val widgetVisible: Int
)
