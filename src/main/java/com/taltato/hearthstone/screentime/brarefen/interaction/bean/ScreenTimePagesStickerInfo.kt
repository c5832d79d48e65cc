/*
 * Wraps an optional list of ScreenTimePageStickerInfo for parceling. It uses the same marker
 * scheme as BrareFenScreenTimeInfo: 0 for a null list, or 1, then the count, then each item's
 * fields. It has no Gson annotations.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

data class ScreenTimePagesStickerInfo(val data: List<ScreenTimePageStickerInfo>?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        data?.let {
            // For example, two items write 1 and 2, followed by four values for each item.
            dest?.writeInt(1)
            dest?.writeInt(data?.size!!)
            for (item in data) {
                item?.writeToParcel(dest, flags)
            }
        } ?: let {
            dest?.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ScreenTimePagesStickerInfo> {
        override fun createFromParcel(parcel: Parcel): ScreenTimePagesStickerInfo {
            // A zero marker yields a null list and no count is read. Any other value is taken to
            // mean a count follows.
            val data = parcel.readInt()
            if (data == 0) {
                return ScreenTimePagesStickerInfo(null)
            } else {
                val size = parcel.readInt()
                val pagesData = ArrayList<ScreenTimePageStickerInfo>(size)
                for (i in 0 until size) {
                    // The shared CREATOR reads one item's four values, which leaves the parcel
                    // positioned at the next item.
                    val page = ScreenTimePageStickerInfo.CREATOR.createFromParcel(parcel)
                    pagesData.add(page)
                }
                return ScreenTimePagesStickerInfo(pagesData)
            }
        }

        override fun newArray(size: Int): Array<ScreenTimePagesStickerInfo?> {
            return arrayOfNulls(size)
        }
    }
}
