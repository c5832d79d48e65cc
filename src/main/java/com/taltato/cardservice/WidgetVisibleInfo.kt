/*
 * Pairs a widget id with a visibility flag for parcel transfer. writeToParcel writes the id first
 * and then the flag as 1 or 0. createFromParcel reads them in that same order and treats any
 * non-zero flag as visible.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable

data class WidgetVisibleInfo(private val widgetId:Int,private val visible:Boolean):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val visibleFlag = if (visible) 1 else 0
        dest.run {
            writeInt(widgetId)
            writeInt(visibleFlag)
        }
    }
    companion object CREATOR : Parcelable.Creator<WidgetVisibleInfo>{

        override fun createFromParcel(parcel: Parcel): WidgetVisibleInfo {
            return parcel.run {
                WidgetVisibleInfo(readInt(), readInt()!=0)
            }
        }

        override fun newArray(size: Int): Array<WidgetVisibleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
