/*
 * Describes how one date-view element is drawn: a colour, two optional colours for a second page,
 * a size, and a description given as text and as an id. It is read from JSON by Gson or moved
 * through a Parcel. writeToParcel and createFromParcel must keep the same field order, and each
 * nullable colour travels as a presence flag followed by its value.
 */
package com.taltato.hearthstone.date.bean

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

@Keep
data class DateViewLayoutInfoBean(
        @SerializedName("color")
        val color: Int = Color.WHITE,
        @SerializedName("secondPageStartColor")
        val secondPageStartColor: Int? = null,
        @SerializedName("secondPageEndColor")
        val secondPageEndColor: Int? = null,
        @SerializedName("size")
        val size: Int = 0,
        @SerializedName("desc")
        val desc: String = "",
        @SerializedName("descId")
        val descId: Int = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(color)
        // A nullable Int has no direct Parcel form, so a flag of 0 alone marks null and a flag of
        // 1 is followed by the value. For example, null writes just 0, while Color.RED writes 1
        // and then its int.
        if (secondPageStartColor == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(secondPageStartColor)
        }
        if (secondPageEndColor == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(secondPageEndColor)
        }
        dest.writeInt(size)
        // desc is non-null, so the matching readString in the creator gets a string back.
        dest.writeString(desc)
        dest.writeInt(descId)
    }

    class DateViewLayoutInfoBeanCreator : Parcelable.Creator<DateViewLayoutInfoBean> {
        override fun createFromParcel(source: Parcel): DateViewLayoutInfoBean {
            // Named arguments are evaluated left to right as written, which keeps these reads in
            // writeToParcel's order.
            return DateViewLayoutInfoBean(
                    color = source.readInt(),
                    secondPageStartColor = if (source.readInt() == 0) null else source.readInt(),
                    secondPageEndColor = if (source.readInt() == 0) null else source.readInt(),
                    size = source.readInt(),
                    desc = source.readString()!!,
                    descId = source.readInt()
            )
        }

        override fun newArray(size: Int): Array<DateViewLayoutInfoBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DateViewLayoutInfoBean> = DateViewLayoutInfoBeanCreator()
    }
}
