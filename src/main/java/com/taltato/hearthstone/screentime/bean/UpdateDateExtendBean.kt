/*
 * Parcels an action code and two sticker strings, writing the int first and then the two strings;
 * the creator reads them back in that same order.
 */
package com.taltato.hearthstone.screentime.bean

import android.os.Parcel
import android.os.Parcelable

data class UpdateDateExtendBean(
    val action: Int,
    val expressionStickerInfo:String,
    val timeStickerInfo:String
    ) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.let {
            it.writeInt(action)
            it.writeString(expressionStickerInfo)
            it.writeString(timeStickerInfo)
        }
    }

    companion object CREATOR : Parcelable.Creator<UpdateDateExtendBean> {
        override fun createFromParcel(parcel: Parcel): UpdateDateExtendBean {
            // The non-null assertions hold because the constructor takes non-null strings, so
            // writeToParcel never writes a null string.
            return UpdateDateExtendBean(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<UpdateDateExtendBean?> {
            return arrayOfNulls(size)
        }
    }
}
