/*
 * Parcelable base for history page items that holds no fields. writeToParcel writes a single int
 * marker, and the creator reads that int back and returns a fresh empty instance. The read
 * therefore consumes exactly what the write produced.
 */
package com.taltato.hearthstone.base.brarefen.entity

import android.os.Parcel
import android.os.Parcelable

// 所有条目的父类
open class InteractionHistoryPageBaseItem : Parcelable {

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class ItemCreator : Parcelable.Creator<InteractionHistoryPageBaseItem> {
        override fun createFromParcel(parcel: Parcel): InteractionHistoryPageBaseItem {
            // Consumes the marker so the parcel position lines up with whatever is read after this
            // item.
            parcel.readInt()
            return InteractionHistoryPageBaseItem()
        }

        override fun newArray(size: Int): Array<out InteractionHistoryPageBaseItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionHistoryPageBaseItem> = ItemCreator()
    }
}
