/*
 * Carries three string identifiers for a shared image and lets them travel in an Android Parcel or
 * be read by Gson under the same field names. writeToParcel writes the fields in declaration
 * order, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.taltato.cardservice.brarefen

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ShareImageInfo(
    @SerializedName("imageId") val imageId: String = "",
    @SerializedName("fileKey") val fileKey: String = "",
    @SerializedName("s3Region") val s3Region: String = ""
): Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imageId)
        dest.writeString(fileKey)
        dest.writeString(s3Region)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareImageInfo> {
        override fun createFromParcel(parcel: Parcel): ShareImageInfo {
            // Each read is asserted non-null, so a parcel holding a null string throws here
            // instead of giving an empty field.
            return ShareImageInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ShareImageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
