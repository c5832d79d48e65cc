/*
 * Holds one page's screen time record with its Gson keys. It is parceled as six values in
 * constructor order: int, string, string, boolean-as-int, string, long. BrareFenScreenTimeInfo
 * writes and reads these records inline within its page list.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * When callers omit them, userId defaults to an empty string, widgetInfo and extraInfo to null,
 * hasPermission to false, and createTime to -1.
 */
data class ScreenTimePageInfo(@SerializedName("pageIndex") val pageIndex: Int, @SerializedName("userId") var userId: String? = "",
                              @SerializedName("widgetInfo") var widgetInfo: String? = null, @SerializedName("hasPermission") var hasPermission: Boolean = false,
                              @SerializedName("extraInfo") var extraInfo: String? = null, @SerializedName("createTime") var createTime: Long = -1L) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeInt(pageIndex)
        // writeString accepts null and readString returns it as null, so the nullable strings
        // round-trip unchanged.
        dest?.writeString(userId)
        dest?.writeString(widgetInfo)
        dest?.writeInt(if(hasPermission) 1 else 0)
        dest?.writeString(extraInfo)
        dest?.writeLong(createTime)
    }

    companion object CREATOR : Parcelable.Creator<ScreenTimePageInfo> {
        override fun createFromParcel(parcel: Parcel): ScreenTimePageInfo {
            // Kotlin evaluates the arguments left to right, which makes the reads follow the write
            // order in writeToParcel.
            return ScreenTimePageInfo(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt() != 0,
            parcel.readString(),  parcel.readLong())
        }

        override fun newArray(size: Int): Array<ScreenTimePageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
