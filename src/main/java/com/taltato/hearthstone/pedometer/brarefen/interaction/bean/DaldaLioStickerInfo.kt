/*
 * Holds one sticker's id, name, placement and creation time, with an optional URI path. It can
 * travel between Android components as a Parcel, be turned into JSON with Gson, or be reduced to a
 * ShareStickerInfo. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. CREATOR hands that constructor to the Parcelable machinery.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.ShareStickerInfo

data class DaldaLioStickerInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("paddingGap")
    val paddingGap: Float,
    @SerializedName("percentX")
    val percentX: Float,
    @SerializedName("percentY")
    val percentY: Float,
    @SerializedName("stickName")
    val stickName: String,
    @SerializedName("stickCreateTime")
    val stickCreateTime: Long,
    @SerializedName("stickerUriPath")
    val stickerUriPath: String?
) : Parcelable {

    /**
     * The reads must keep writeToParcel's order: string, three floats, string, long, then a
     * nullable string. id and stickName are forced non-null with !!, so a parcel holding null in
     * either slot throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeFloat(paddingGap)
        parcel.writeFloat(percentX)
        parcel.writeFloat(percentY)
        parcel.writeString(stickName)
        parcel.writeLong(stickCreateTime)
        parcel.writeString(stickerUriPath)
    }

    companion object CREATOR : Parcelable.Creator<DaldaLioStickerInfo> {
        override fun createFromParcel(parcel: Parcel): DaldaLioStickerInfo {
            return DaldaLioStickerInfo(parcel)
        }

        override fun newArray(size: Int): Array<DaldaLioStickerInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A fresh Gson instance serializes the object on every access, using the SerializedName keys.
     */
    val jsonStr: String
        get() {
            return Gson().toJson(this)
        }

    /**
     * Only id, stickName, percentX, percentY and paddingGap pass to ShareStickerInfo, in that
     * positional order. stickCreateTime and stickerUriPath are dropped.
     */
    fun transformToShareStickerInfo():ShareStickerInfo{
        return ShareStickerInfo(
            id,
            stickName,
            percentX,
            percentY,
            paddingGap
        )
    }


}
