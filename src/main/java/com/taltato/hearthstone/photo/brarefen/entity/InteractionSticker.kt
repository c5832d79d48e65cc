/*
 * Sticker placed on a shared image, read from JSON by Gson and passed between Android components
 * as a Parcelable; shareImageUserId is the only field that may be null.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class InteractionSticker(
    @SerializedName("shareImageId") val shareImageId: String,
    @SerializedName("stickerCode") val stickerCode: String,
    @SerializedName("extraInfo") val extraInfo: String,
    @SerializedName("shareImageUrl") val shareImageUrl: String,
    @SerializedName("shareImageUserId") val shareImageUserId: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel, since the parcel has no field
     * names.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(shareImageId)
        dest.writeString(stickerCode)
        dest.writeString(extraInfo)
        dest.writeString(shareImageUrl)
        dest.writeString(shareImageUserId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InteractionSticker> {
            // The first four reads are asserted non-null with !!, so a null string in any of those
            // slots throws here; the fifth read keeps a null for shareImageUserId.
            override fun createFromParcel(parcel: Parcel) = InteractionSticker(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )

            override fun newArray(size: Int): Array<InteractionSticker?> = arrayOfNulls(size)
        }
    }
}
