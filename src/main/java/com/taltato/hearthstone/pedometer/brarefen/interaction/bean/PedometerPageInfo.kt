/*
 * Describes one pedometer page: its index, owner, widget payload, permission flag, extra text and
 * creation time. It is a Parcelable that Gson can also map. Every field except pageIndex has a
 * default, so a page can be built from its index alone. In that case userId is empty, the flag is
 * false and createTime is -1.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PedometerPageInfo(
    @SerializedName("pageIndex")
    val pageIndex: Int,
    @SerializedName("userId")
    var userId: String? = "",
    @SerializedName("widgetInfo")
    var widgetInfo: String? = null,
    @SerializedName("hasPermission")
    var hasPermission: Boolean = false,
    @SerializedName("extraInfo")
    var extraInfo: String? = null,
    @SerializedName("createTime")
    var createTime: Long = -1L
) : Parcelable {

    /**
     * The read order mirrors writeToParcel. The boolean travels as an int, and any nonzero value
     * reads back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readLong()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageIndex)
        parcel.writeString(userId)
        parcel.writeString(widgetInfo)
        // Parcel has no plain boolean write here, so the flag is stored as 1 or 0.
        parcel.writeInt(if (hasPermission) 1 else 0)
        parcel.writeString(extraInfo)
        parcel.writeLong(createTime)
    }

    companion object CREATOR : Parcelable.Creator<PedometerPageInfo> {
        override fun createFromParcel(parcel: Parcel): PedometerPageInfo {
            return PedometerPageInfo(parcel)
        }

        override fun newArray(size: Int): Array<PedometerPageInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * widgetInfo is left out of this string, so it never appears where the object is printed.
     */
    override fun toString(): String {
        return "PedometerPageInfo(" +
                "pageIndex=$pageIndex, " +
                "userId=$userId, " +
                "hasPermission=$hasPermission, " +
                "extraInfo=$extraInfo, " +
                "createTime=$createTime" +
                ")"
    }

}
