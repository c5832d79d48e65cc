/*
 * Carries the request body for posting a sticker, serialized by Gson and passed between components
 * as a Parcel. All eight fields are written and read as strings in one fixed order, so adding a
 * field means changing writeToParcel and createFromParcel together.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin names location and msgReceiverId differ from their JSON keys, userLocation and
 * deviceId. The SerializedName value is the name that appears in the JSON.
 */
@Keep
data class STPostStickerReqInfo(
    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("shareLocation")
    val shareLocation: String?,

    @SerializedName("userLocation")
    val location: String?,

    @SerializedName("userId")
    val userId: String?,

    @SerializedName("stickerCode")
    val stickerCode: String?,

    @SerializedName("extraInfo")
    val extraInfo: String?,

    @SerializedName("widgetInfo")
    val widgetInfo: String?,

    @SerializedName("deviceId")
    val msgReceiverId: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(shareId)
        dest.writeString(shareLocation)
        dest.writeString(location)
        dest.writeString(userId)
        dest.writeString(stickerCode)
        dest.writeString(extraInfo)
        dest.writeString(widgetInfo)
        dest.writeString(msgReceiverId)
    }

    companion object CREATOR : Parcelable.Creator<STPostStickerReqInfo> {
        /**
         * Only shareId and msgReceiverId use !!, which matches the two non-null constructor
         * parameters.
         */
        override fun createFromParcel(parcel: Parcel): STPostStickerReqInfo = STPostStickerReqInfo(
            shareId = parcel.readString()!!, shareLocation = parcel.readString(),
            location = parcel.readString(), userId = parcel.readString(),
            stickerCode = parcel.readString(), extraInfo = parcel.readString(),
            widgetInfo = parcel.readString(), msgReceiverId = parcel.readString()!!
        )

        override fun newArray(size: Int): Array<STPostStickerReqInfo?> = arrayOfNulls(size)
    }
}
