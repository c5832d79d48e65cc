/*
 * Carries a widget update request, serialized by Gson and passed as a Parcel. Its six string
 * fields go through writeToParcel and createFromParcel in the same fixed order.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * As in the sticker request, location maps to the JSON key userLocation and msgReceiverId maps to
 * deviceId.
 */
@Keep
data class STUpdateWidgetInfo(
    @SerializedName("userId")
    val userId: String?,

    @SerializedName("userLocation")
    val location: String?,

    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("shareLocation")
    val shareLocation: String?,

    @SerializedName("deviceId")
    val msgReceiverId: String,

    @SerializedName("widgetInfo")
    val widgetInfo: String?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(location)
        dest.writeString(shareId)
        dest.writeString(shareLocation)
        dest.writeString(msgReceiverId)
        dest.writeString(widgetInfo)
    }

    companion object CREATOR : Parcelable.Creator<STUpdateWidgetInfo> {
        /**
         * shareId and msgReceiverId are the only non-null fields, so only their reads use !!, and
         * the other fields may come back null.
         */
        override fun createFromParcel(parcel: Parcel): STUpdateWidgetInfo {
            return STUpdateWidgetInfo(
                userId = parcel.readString(), location = parcel.readString(),
                shareId = parcel.readString()!!, shareLocation = parcel.readString(),
                msgReceiverId = parcel.readString()!!,
                widgetInfo = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<STUpdateWidgetInfo?> = arrayOfNulls(size)
    }
}
