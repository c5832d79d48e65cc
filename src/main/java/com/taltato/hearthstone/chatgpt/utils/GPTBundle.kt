/*
 * Carries three integer fields (item type, extra type and widget id) that Gson maps from
 * snake_case JSON keys and that Android can pass through a Parcel. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.taltato.hearthstone.chatgpt.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GPTBundle(

    @SerializedName("item_type")
    val itemType: Int,
    @SerializedName("extra_type")
    val extraType: Int,
    @SerializedName("extra_widget_id")
    val extraWidgetId: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GPTBundle> =
            object : Parcelable.Creator<GPTBundle> {
                override fun createFromParcel(parcel: Parcel): GPTBundle {
                    // Reads in the exact order writeToParcel writes, so adding or reordering a
                    // field means changing both sides together.
                    return GPTBundle(parcel.readInt(), parcel.readInt(), parcel.readInt())
                }

                override fun newArray(size: Int): Array<GPTBundle?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.itemType)
        dest.writeInt(this.extraType)
        dest.writeInt(this.extraWidgetId)
    }
}
