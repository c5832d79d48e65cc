/*
 * Extends StickInfoBean with a Gson-mapped id and serves as the JSON target when sticker info is
 * parsed. Only the id is written to and read from a Parcel, and a null id on read throws.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean

class StickImageInfoBean(
    @SerializedName("id")
    val id: String,
): StickInfoBean() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StickImageInfoBean> {
        override fun createFromParcel(parcel: Parcel): StickImageInfoBean {
            return StickImageInfoBean(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<StickImageInfoBean?> {
            return arrayOfNulls(size)
        }
    }
}
