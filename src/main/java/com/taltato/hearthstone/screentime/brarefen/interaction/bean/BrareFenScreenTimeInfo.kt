/*
 * Carries a permission flag, the current page index and an optional list of per-page screen time
 * records, with JSON keys set by Gson annotations (the list uses the key "screenTimeInfo").
 * writeToParcel writes the fields in a fixed order. A 1/0 marker tells whether the list is
 * present. CREATOR reads them back in that same order and hands each page to
 * ScreenTimePageInfo.CREATOR.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BrareFenScreenTimeInfo(@SerializedName("hasPermission") val hasPermission: Boolean,
                                     @SerializedName("currentPageIndex") val currentPageIndex: Int,
                                     @SerializedName("screenTimeInfo")val screenTimeInfos: List<ScreenTimePageInfo>?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The boolean goes into the parcel as the int 1 or 0, and the reader treats any nonzero
        // value as true.
        dest?.writeInt(if(hasPermission) 1 else 0)
        dest?.writeInt(currentPageIndex)
        // A present list writes 1, then its size, then each page. A null list writes only 0. An
        // empty list writes 1 and 0, so it reads back as an empty list, not as null.
        screenTimeInfos?.let {
            dest?.writeInt(1)
            dest?.writeInt(screenTimeInfos.size)
            for(item in screenTimeInfos) {
                // Each page writes its fields inline with no marker of its own, so the reader must
                // consume exactly those fields in the same order.
                item.writeToParcel(dest, flags)
            }
        } ?: let {
            dest?.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<BrareFenScreenTimeInfo> {
        override fun createFromParcel(parcel: Parcel): BrareFenScreenTimeInfo {
            val hasPermission = parcel.readInt() != 0
            val currentPageIndex = parcel.readInt()
            // The reads must follow the write order: flag, index, then the list marker.
            val data = parcel.readInt()
            if (data == 0) {
                return BrareFenScreenTimeInfo(hasPermission, currentPageIndex, null)
            } else {
                val size = parcel.readInt()
                // The count read from the parcel sets the capacity. For example, a count of 3
                // makes the loop read three ScreenTimePageInfo records one after another.
                val pagesData = ArrayList<ScreenTimePageInfo>(size)
                for (i in 0 until size) {
                    val page = ScreenTimePageInfo.CREATOR.createFromParcel(parcel)
                    pagesData.add(page)
                }
                return BrareFenScreenTimeInfo(hasPermission,currentPageIndex, pagesData)
            }
        }

        override fun newArray(size: Int): Array<BrareFenScreenTimeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
