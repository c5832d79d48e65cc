/*
 * An immutable share-image record. Gson maps it through the SerializedName keys, and Parcelable
 * carries it across processes as five Strings in constructor order.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BaseShareImageInfo(
    @SerializedName("shareId") val shareId: String,
    @SerializedName("shareLocation") val shareLocation: String?,
    @SerializedName("userLocation") val location: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("s3Region") val s3Region: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(shareId)
        parcel.writeString(shareLocation)
        parcel.writeString(location)
        parcel.writeString(userId)
        parcel.writeString(s3Region)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes the companion itself the static Creator that Android
     * expects. Only shareId is forced non-null when read.
     */
    companion object CREATOR : Parcelable.Creator<BaseShareImageInfo> {
        override fun createFromParcel(parcel: Parcel): BaseShareImageInfo {
            return BaseShareImageInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BaseShareImageInfo?> {
            return arrayOfNulls(size)
        }
    }

}
