/*
 * Holds a walking progress percentage, the previous percentage and two animation flags as mutable
 * fields. It is serialized with Gson keys or through a Parcel. Both booleans are written as 1 or 0
 * and read back as true for any nonzero int. Writes and reads follow declaration order, four ints
 * in all.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ShareWalkingData(
    /** 行走进度百分比 */
    @SerializedName("walkingPercent") var walkingPercent: Int,
    /** 上次的步数百分比 */
    @SerializedName("lastWalkPercent") var lastWalkPercent: Int = 0,
    /** 是否正在走路 */
    @SerializedName("isJustWalking") var isJustWalking: Boolean = false,
    /** 是否需要有走路动画 */
    @SerializedName("isAnimateValid") var isAnimateValid: Boolean = true
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(this@ShareWalkingData.walkingPercent)
            writeInt(this@ShareWalkingData.lastWalkPercent)
            // A true isJustWalking becomes 1, and false becomes 0.
            writeInt(if (this@ShareWalkingData.isJustWalking) 1 else 0)
            writeInt(if (this@ShareWalkingData.isAnimateValid) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareWalkingData> {
            override fun createFromParcel(parcel: Parcel): ShareWalkingData {
                return with(parcel) {
                    // All four values are passed by position, so the defaults are never used here
                    // and the parceled values replace them.
                    ShareWalkingData(
                        readInt(),
                        readInt(),
                        readInt() != 0,
                        readInt() != 0,
                    )
                }
            }

            override fun newArray(size: Int): Array<ShareWalkingData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
