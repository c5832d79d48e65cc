/*
 * Holds a widget's usage time, limit time and permission flag. It converts to and from JSON
 * through Gson using its SerializedName keys, so toJsonString output can be read back by parse. A
 * Parcel carries the same three values as long, long and boolean-as-int, and CREATOR reads them in
 * that order.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.common.CardLabLogger

data class ScreenTimeWidgetInfoBean(@SerializedName("useTime") val useTime: Long, @SerializedName("limitTime") val limitTime: Long,
                                    @SerializedName("hasPermission") val hasPermission: Boolean) : Parcelable {

    companion object ScreenTimeWidgetInfoBeanParser {
        fun parse(jsonStr: String): ScreenTimeWidgetInfoBean? {
            return try {
                Gson().fromJson(jsonStr, ScreenTimeWidgetInfoBean::class.java)
            } catch (e: Throwable) {
                // A parse failure is only logged and turned into null, so callers must handle a
                // null result.
                CardLabLogger.debugTagged("ScreenTimeWidgetInfoBean", "ScreenTimeWidgetInfoBean error:$e")
                null
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ScreenTimeWidgetInfoBean> = object : Parcelable.Creator<ScreenTimeWidgetInfoBean> {
            override fun createFromParcel(parcel: Parcel): ScreenTimeWidgetInfoBean {
                // Reads useTime, then limitTime, then the flag, and any nonzero int counts as
                // true.
                return ScreenTimeWidgetInfoBean(parcel.readLong(), parcel.readLong(), parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<ScreenTimeWidgetInfoBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun toJsonString(): String {
        // Builds a new Gson on each call. The output keys are useTime, limitTime and
        // hasPermission.
        return Gson().toJson(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(useTime)
        dest.writeLong(limitTime)
        dest.writeInt(if(hasPermission) 1 else 0)
    }
}
