/*
 * Holds today's step count and progress, the average steps and progress of the previous seven
 * days, and the user's target. These five ints travel as JSON under the annotated keys or through
 * a Parcel. writeToParcel writes them in declaration order, and CREATOR reads them back by
 * position into the constructor, so reordering a property or a write breaks the round trip.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ShareStepsInfo(
    /** 今日步数 */
    @SerializedName("todaySteps") val todaySteps: Int,
    /** 今日步数达成进度 */
    @SerializedName("todayPercent") val todayPercent: Int,
    /** 前7天平均步数 */
    @SerializedName("sevenDaySteps") val sevenDayAverageSteps: Int,
    /** 前7天平均进度 */
    @SerializedName("sevenDayPercent") val sevenDayAveragePercent: Int,
    /** 用户设置目标 */
    @SerializedName("target") val target: Int,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // The layout is five plain ints with no null markers, since no field is nullable.
            writeInt(this@ShareStepsInfo.todaySteps)
            writeInt(this@ShareStepsInfo.todayPercent)
            writeInt(this@ShareStepsInfo.sevenDayAverageSteps)
            writeInt(this@ShareStepsInfo.sevenDayAveragePercent)
            writeInt(this@ShareStepsInfo.target)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareStepsInfo> {
            override fun createFromParcel(parcel: Parcel): ShareStepsInfo {
                return with(parcel) {
                    // The arguments are read left to right, which matches the write order exactly.
                    ShareStepsInfo(
                        readInt(),
                        readInt(),
                        readInt(),
                        readInt(),
                        readInt()
                    )
                }
            }

            override fun newArray(size: Int): Array<ShareStepsInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
