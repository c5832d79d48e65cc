/*
 * Packs what a page sends to a widget: a page state, today's and weekly step figures, and a month
 * of daily step records. The value can travel as a JSON string or through a Parcel. jsonStr and
 * fromJson form the JSON round trip, and fromJson returns null instead of throwing when parsing
 * fails. writeToParcel and CREATOR keep the same field order, with a 0/1 marker ahead of each
 * nullable field. isSameData compares all three fields, so a new value can be checked against the
 * previous one.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo

/**
 * 用于将界面要更新的信息打包发送给Widget
 */
data class PedometerWidgetInfo(
    @SerializedName("pageState") val pageState: Int,
    @SerializedName("stepsInfo") val stepsInfo: ShareStepsInfo?,
    @SerializedName("monthStepsList") val monthStepsList: List<PedometerStepsInfo>?
) : Parcelable {

    /**
     * A new Gson serializes the object on every read, so the string reflects the current field
     * values.
     */
    val jsonStr: String
        get() = Gson().toJson(this)

    // pageState 为 1 表示没有权限
    fun hasPermission(): Boolean = pageState != 1

    /**
     * A null argument never matches. Otherwise the three fields are compared with ==, and for
     * stepsInfo that compares its five ints because it is a data class.
     */
    fun isSameData(other: PedometerWidgetInfo?): Boolean {
        return if (other == null) {
            false
        } else pageState == other.pageState
                && stepsInfo == other.stepsInfo
                && monthStepsList == other.monthStepsList
    }

    /**
     * Builds a new list of new PedometerStepsInfo objects from each entry's date, steps and
     * target, so the caller does not share the stored entries. A null list gives null, and an
     * empty list gives an empty list.
     */
    fun transformToMonthStepsInfoList(): List<PedometerStepsInfo>? {
        if (monthStepsList != null) {
            val result = ArrayList<PedometerStepsInfo>(monthStepsList.size)
            for (bean in monthStepsList) {
                result.add(PedometerStepsInfo(bean.date, bean.steps, bean.target))
            }
            return result
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(pageState)
            // 0 alone stands for no stepsInfo. Otherwise 1 is followed by its five ints.
            if (stepsInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                stepsInfo.writeToParcel(dest, flags)
            }

            // Same marker scheme, with a size before the entries. For example, a 30-day month
            // writes 1, 30 and then 30 entries.
            if (monthStepsList == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(monthStepsList.size)
                for (item in monthStepsList) {
                    item.writeToParcel(dest, flags)
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PedometerWidgetInfo> {
            override fun createFromParcel(parcel: Parcel): PedometerWidgetInfo {
                // Reads follow the write order: the state, the stepsInfo marker and fields, then
                // the list marker, size and entries.
                val pageState = parcel.readInt()
                val stepsInfo =
                    if (parcel.readInt() == 0) null else ShareStepsInfo.CREATOR.createFromParcel(parcel)
                val monthStepsList: ArrayList<PedometerStepsInfo>? =
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        val size = parcel.readInt()
                        ArrayList<PedometerStepsInfo>(size).apply {
                            for (i in 0 until size) {
                                this.add(PedometerStepsInfo.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
                return PedometerWidgetInfo(pageState, stepsInfo, monthStepsList)
            }

            override fun newArray(size: Int): Array<PedometerWidgetInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Any failure thrown while parsing, including a Throwable from Gson, is logged as a
         * warning and becomes null, so callers must handle a null result.
         */
        fun fromJson(jsonStr: String): PedometerWidgetInfo? {
            return try {
                Gson().fromJson(jsonStr, PedometerWidgetInfo::class.java)
            } catch (e: Throwable) {
                AppLogger.w("ScreenTimeWidgetInfoBean", "ScreenTimeWidgetInfoBean error:$e")
                null
            }
        }
    }
}
