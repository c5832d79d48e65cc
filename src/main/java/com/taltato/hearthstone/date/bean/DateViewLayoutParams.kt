/*
 * Carries the general display settings of a date layout, namely flags, background values and a
 * description string, as a Gson-mapped Parcelable value. Booleans are stored in the parcel as
 * ints. The creator reads all six values into locals in write order before building the object.
 */
package com.taltato.hearthstone.date.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

@Keep
data class DateViewLayoutParams(
        @SerializedName("hasPointAnimation")
        val hasPointAnimation: Boolean,
        @SerializedName("bgColor")
        val bgColor: Int,
        @SerializedName("bgCornerRadius")
        val bgCornerRadius: Int,
        @SerializedName("isShowDayOfWeek")
        val isShowDayOfWeek: Boolean,
        @SerializedName("isShowSecondPage")
        val isShowSecondPage: Boolean,
        @SerializedName("dateDesc")
        val dateDesc: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Parcel is written with ints for booleans here: true becomes 1 and false becomes 0, in
        // the same slot order the creator reads.
        dest.writeInt(if (hasPointAnimation) 1 else 0)
        dest.writeInt(bgColor)
        dest.writeInt(bgCornerRadius)
        dest.writeInt(if (isShowDayOfWeek) 1 else 0)
        dest.writeInt(if (isShowSecondPage) 1 else 0)
        // dateDesc is non-null, so readString on the reading side returns a string.
        dest.writeString(dateDesc)
    }

    class DateViewLayoutParamsCreator : Parcelable.Creator<DateViewLayoutParams> {
        override fun createFromParcel(source: Parcel): DateViewLayoutParams {
            // Reading into locals first ties the read order to the write order, whatever the
            // constructor's argument layout. Any nonzero int counts as true, so 1 gives true and 0
            // gives false.
            val animation = source.readInt() != 0
            val bgColor = source.readInt()
            val bgCornerRadius = source.readInt()
            val showDayOfWeek = source.readInt() != 0
            val showSecondPage = source.readInt() != 0
            val dateDesc = source.readString()
            return DateViewLayoutParams(
                    hasPointAnimation = animation,
                    bgColor = bgColor,
                    bgCornerRadius = bgCornerRadius,
                    isShowDayOfWeek = showDayOfWeek,
                    isShowSecondPage = showSecondPage,
                    dateDesc = dateDesc!!
            )
        }

        /**
         * Gives the platform an array of nulls to fill when it reads typed arrays of these params.
         */
        override fun newArray(size: Int): Array<DateViewLayoutParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DateViewLayoutParams> = DateViewLayoutParamsCreator()
    }
}
