/*
 * Describes one image by id, optional local URI, owner, raw sticker JSON, host-display flag and
 * creation time, as read from JSON by Gson and copied through a Parcel. createFromParcel reads the
 * six values in exactly the order writeToParcel writes them.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ImageInfo(
    @SerializedName("imageId")
    val imageId: String,
    @SerializedName("localFilePath")
    val localImageUri: String?,
    @SerializedName("userId")
    var userId: String?,
    @SerializedName("stickInfo")
    val stickerInfo: String?,
    @SerializedName("isCurrentShowOnHost")
    val isCurrentShowOnHost: Boolean,
    @SerializedName("createTime")
    val createTime: Long
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageId)
        parcel.writeString(localImageUri)
        parcel.writeString(userId)
        parcel.writeString(stickerInfo)
        // The boolean is stored as 1 or 0 and read back as true for any non-zero int.
        parcel.writeInt(if (isCurrentShowOnHost) 1 else 0)
        parcel.writeLong(createTime)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ImageInfo> {
        override fun createFromParcel(parcel: Parcel): ImageInfo {
            // imageId is asserted non-null on read, while the next three strings may come back
            // null.
            return ImageInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ImageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
