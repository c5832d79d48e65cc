package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

/**
 * Pairs a key with a list of values; Gson may leave either null.
 */
data class QueryData(
    @SerializedName(value = "key")
    val key: String?,
    @SerializedName(value = "value")
    val value: List<String>?
)
