/*
 * Carries the fields of a sticker post request, named for JSON by Gson's SerializedName keys and
 * passed between Android components as a Parcelable. writeToParcel writes the eleven strings in
 * constructor order, and Creator.createFromParcel reads them back in that same order, so the two
 * must change together. Two properties have JSON keys unlike their names: location is
 * "userLocation" and msgReceiverId is "deviceId".
 */
package com.taltato.hearthstone.photo.brarefen.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PostStickerReqInfo(
    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("shareLocation")
    val shareLocation: String?,

    @SerializedName("userLocation")
    val location: String?,

    @SerializedName("userId")
    val userId: String?,

    @SerializedName("shareImageId")
    val shareImageId: String?,

    @SerializedName("imageS3Key")
    val imageS3Key: String?,

    @SerializedName("imageS3Region")
    val imageS3Region: String?,

    @SerializedName("stickerCode")
    val stickerCode: String?,

    @SerializedName("extraInfo")
    val extraInfo: String?,

    @SerializedName("shareImageUserId")
    val shareImageUserId: String?,

    @SerializedName("deviceId")
    val msgReceiverId: String,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(shareId)
        dest.writeString(shareLocation)
        dest.writeString(location)
        dest.writeString(userId)
        dest.writeString(shareImageId)
        dest.writeString(imageS3Key)
        dest.writeString(imageS3Region)
        dest.writeString(stickerCode)
        dest.writeString(extraInfo)
        dest.writeString(shareImageUserId)
        dest.writeString(msgReceiverId)
    }

    class Creator : Parcelable.Creator<PostStickerReqInfo> {

        /**
         * Only shareId and msgReceiverId, the first and last reads, are non-null. The !! throws
         * NullPointerException if the parcel holds null there, which writeToParcel cannot produce
         * because both properties are non-null.
         */
        override fun createFromParcel(parcel: Parcel): PostStickerReqInfo {
            return PostStickerReqInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<PostStickerReqInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PostStickerReqInfo> = Creator()
    }
}
