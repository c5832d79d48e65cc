/*
 * Carries a permission flag, the index of the current page and an optional list of page entries,
 * either as JSON under the annotated Gson keys or through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order: the permission flag, the
 * index, a null marker, and then the list size and each entry. Changing one side without the other
 * shifts every later read.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BrareFenPedometerInfo(
    @SerializedName("hasPermission") val hasPermission: Boolean,
    @SerializedName("currentPageIndex") val currentPageIndex: Int,
    @SerializedName("screenTimeInfo") val pedometerInfos: List<PedometerPageInfo>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "BrareFenPedometerInfo(hasPermission=$hasPermission, currentPageIndex=$currentPageIndex, pedometerInfos=$pedometerInfos)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // The flag is written as 1 or 0 because the reader treats any nonzero int as true.
            writeInt(if (this@BrareFenPedometerInfo.hasPermission) 1 else 0)
            writeInt(this@BrareFenPedometerInfo.currentPageIndex)
            // A leading 0 or 1 keeps null apart from an empty list. Null writes only 0, while an
            // empty list writes 1 and then a size of 0.
            if (this@BrareFenPedometerInfo.pedometerInfos == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this@BrareFenPedometerInfo.pedometerInfos.size)
                for (item in this@BrareFenPedometerInfo.pedometerInfos) {
                    // Each entry appends its own fields. For two entries, the stream after the
                    // index reads 1, 2, and then both entries back to back.
                    item.writeToParcel(dest, flags)
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BrareFenPedometerInfo> {
            override fun createFromParcel(parcel: Parcel): BrareFenPedometerInfo {
                val hasPermission = parcel.readInt() != 0
                val currentPageIndex = parcel.readInt()
                val pedometerInfos =
                    if (parcel.readInt() == 0) null else ArrayList<PedometerPageInfo>().apply {
                        val size = parcel.readInt()
                        for (i in 0 until size) {
                            this.add(PedometerPageInfo.CREATOR.createFromParcel(parcel))
                        }
                    }
                return BrareFenPedometerInfo(
                    hasPermission,
                    currentPageIndex,
                    pedometerInfos
                )
            }

            override fun newArray(size: Int): Array<BrareFenPedometerInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
