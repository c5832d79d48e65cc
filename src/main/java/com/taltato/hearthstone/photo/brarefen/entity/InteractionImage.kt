/*
 * Image reference holding a storage region, key and URL, read from JSON by Gson and passed between
 * Android components as a Parcelable.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class InteractionImage(
    @SerializedName("s3Region") val s3Region: String,
    @SerializedName("s3Key") val s3Key: String,
    @SerializedName("imageUrl") val imageUrl: String
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes the three strings in constructor order, and createFromParcel reads them back in that
     * same order, so the two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(s3Region)
        dest.writeString(s3Key)
        dest.writeString(imageUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InteractionImage> {
            override fun createFromParcel(parcel: Parcel) = InteractionImage(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<InteractionImage?> = arrayOfNulls(size)
        }
    }
}
