/*
 * Holds the whole layout description for a date view: seven DateViewLayoutInfoBean entries plus
 * one DateViewLayoutParams, mapped from JSON keys by Gson and passed between Android components as
 * a Parcelable. Writing hands the parcel to each child's writeToParcel in declaration order. The
 * creator rebuilds the children from the same parcel in that exact order, so the two sequences
 * must always change together.
 */
package com.taltato.hearthstone.date.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

@Keep
data class DateLayoutBean(
        @SerializedName("point")
        val point: DateViewLayoutInfoBean,
        @SerializedName("dayOfWeek")
        val dayOfWeek: DateViewLayoutInfoBean,
        @SerializedName("day")
        val day: DateViewLayoutInfoBean,
        @SerializedName("daySmall")
        val daySmall: DateViewLayoutInfoBean,
        @SerializedName("holiday")
        val holiday: DateViewLayoutInfoBean,
        @SerializedName("line")
        val line: DateViewLayoutInfoBean,
        @SerializedName("more")
        val more: DateViewLayoutInfoBean,
        @SerializedName("params")
        val params: DateViewLayoutParams
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * No length or type tags are written. The children's fields lie end to end, point first and
     * params last, and only the read order in createFromParcel marks where one child ends and the
     * next begins.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        point.writeToParcel(dest, flags)
        dayOfWeek.writeToParcel(dest, flags)
        day.writeToParcel(dest, flags)
        daySmall.writeToParcel(dest, flags)
        holiday.writeToParcel(dest, flags)
        line.writeToParcel(dest, flags)
        more.writeToParcel(dest, flags)
        params.writeToParcel(dest, flags)
    }

    class DateLayoutBeanCreator : Parcelable.Creator<DateLayoutBean> {
        override fun createFromParcel(source: Parcel): DateLayoutBean {
            // Kotlin evaluates named arguments in the order they are written here, so each call
            // consumes the next child's values. Because all seven entries share one type, swapping
            // two lines would silently give, say, the day values to dayOfWeek.
            return DateLayoutBean(
                    point = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    dayOfWeek = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    day = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    daySmall = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    holiday = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    line = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    more = DateViewLayoutInfoBean.CREATOR.createFromParcel(source),
                    params = DateViewLayoutParams.CREATOR.createFromParcel(source))
        }

        /**
         * Gives the platform an array of nulls to fill when it reads typed arrays of this bean.
         */
        override fun newArray(size: Int): Array<DateLayoutBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DateLayoutBean> = DateLayoutBeanCreator()
    }
}
