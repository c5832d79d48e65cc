/*
 * Parcelable base for history list items; it carries no state, so parceling writes and reads a
 * single placeholder int.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

open class HistoryBaseBean() : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.writeInt(1)

    class HistoryBaseBeanCreator : Parcelable.Creator<HistoryBaseBean> {

        override fun createFromParcel(parcel: Parcel): HistoryBaseBean {
            // Reads back the placeholder int so the parcel position matches what writeToParcel
            // wrote.
            parcel.readInt()
            return HistoryBaseBean()
        }

        override fun newArray(size: Int): Array<HistoryBaseBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = HistoryBaseBeanCreator()
    }
}
