/*
 * Holds the Gson-mapped fields of a request looked up by share id.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

/**
 * msgReceiverId maps to the deviceId key, and location maps to userLocation.
 */
data class GetByShareIdReqInfo(
    @SerializedName("shareId")
    val shareId: String,
    @SerializedName("shareLocation")
    val shareLocation: String? = null,
    @SerializedName("userLocation")
    val location: String? = null,
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("deviceId")
    val msgReceiverId: String,
)
