/*
 * Holds one day's date, steps and target, which Gson can read and which can pass between Android
 * components as a Parcelable through writeToParcel and the CREATOR instance of the nested Creator.
 */
package com.taltato.hearthstone.pedometer.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Description: 记步信息bean
 */
data class PedometerStepsInfo(
    @SerializedName("date")
    val date: Long,
    @SerializedName("steps")
    val steps: Int,
    @SerializedName("target")
    val target: Int
) : Parcelable {

    /**
     * 步数是否达到目标
     */
    fun isGoalReached(): Boolean {
        // Meeting the target exactly counts as reached, so 8000 steps against a target of 8000
        // returns true.
        return steps >= target
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PedometerStepsInfo

        if (date != other.date) return false
        if (steps != other.steps) return false
        return target == other.target
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + steps
        result = 31 * result + target
        return result
    }

    /**
     * Fields are written as long, int, int, and createFromParcel reads them back in that same
     * order, so both sides must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(date)
        dest.writeInt(steps)
        dest.writeInt(target)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PedometerStepsInfo> {
        override fun createFromParcel(parcel: Parcel): PedometerStepsInfo {
            return PedometerStepsInfo(parcel.readLong(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<PedometerStepsInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a static Java field, which is the form Android's Parcelable
         * lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PedometerStepsInfo> = Creator()
    }
}
