/*
 * Extends StickInfoBean with a page index taken from the JSON key "id". Its named companion
 * provides a Parcel creator and a Gson parser. The parceled form is the base fields followed by
 * pageIndex, and the creator rebuilds the object by reading them in that order.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean

open class ScreenTimeStickInfoBean : StickInfoBean() {
    /**
     * The setter is private, so pageIndex is set only by Gson and by the creator inside this
     * class.
     */
    @SerializedName("id")
    var pageIndex: Int = 0
        private set

    override fun describeContents(): Int = 0

    /**
     * The base fields (placeholder int, stickName, percentX, percentY) are written by super, then
     * pageIndex, so all of them survive a parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(pageIndex)
    }

    companion object ScreenTimeStickInfoBeanParser {
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenTimeStickInfoBean> = object : Parcelable.Creator<ScreenTimeStickInfoBean> {
            override fun createFromParcel(parcel: Parcel): ScreenTimeStickInfoBean {
                // Reads and discards the first int written by super, so the next read lines up
                // with stickName.
                parcel.readInt()
                return ScreenTimeStickInfoBean().apply {
                    // A null stickName becomes an empty string.
                    stickName = parcel.readString() ?: ""
                    percentX = parcel.readFloat()
                    percentY = parcel.readFloat()
                    // pageIndex is read last because writeToParcel writes it after the base
                    // fields.
                    pageIndex = parcel.readInt()
                }
            }

            override fun newArray(size: Int): Array<ScreenTimeStickInfoBean?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(jsonStr: String): ScreenTimeStickInfoBean? {
            return try {
                Gson().fromJson(jsonStr, ScreenTimeStickInfoBean::class.java)
            } catch (e: Throwable) {
                Log.d(
                    "ScreenTimeStickInfoBean",
                    "ScreenTimeStickInfoBean error:$e"
                )
                null
            }
        }
    }
}
