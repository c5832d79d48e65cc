/*
 * Holds a page-level sticker record (page index, user id, extra info, creation time) with Gson key
 * names. It is flattened into a Parcel as an int, two strings and a long.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ScreenTimePageStickerInfo(@SerializedName("pageIndex") val pageIndex: Int, @SerializedName("userId") var userId: String?,
                                     @SerializedName("extraInfo") var extraInfo: String?, @SerializedName("createTime") var createTime: Long) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // ScreenTimePagesStickerInfo's reader relies on this exact order and on these four values
        // per item.
        dest.writeInt(pageIndex)
        dest.writeString(userId)
        dest.writeString(extraInfo)
        dest.writeLong(createTime)
    }

    companion object CREATOR : Parcelable.Creator<ScreenTimePageStickerInfo> {
        override fun createFromParcel(parcel: Parcel): ScreenTimePageStickerInfo {
            // Values are read by position in constructor argument order. A null string that was
            // written comes back as null.
            return ScreenTimePageStickerInfo(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<ScreenTimePageStickerInfo?> {
            return arrayOfNulls(size)
        }
    }
}
