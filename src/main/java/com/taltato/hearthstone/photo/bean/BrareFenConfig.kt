/*
 * Holds two integer settings, frame and grayscale, mapped to the same JSON names for Gson and
 * passed between components as a Parcelable.
 */
package com.taltato.hearthstone.photo.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BrareFenConfig(
    @SerializedName("frame") val frame: Int,
    @SerializedName("grayscale") val grayscale: Int,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written in this order because createFromParcel reads frame then grayscale, so both sides
        // must change together.
        dest.writeInt(frame)
        dest.writeInt(grayscale)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BrareFenConfig> {
        override fun createFromParcel(parcel: Parcel): BrareFenConfig {
            return BrareFenConfig(
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<BrareFenConfig?> {
            return arrayOfNulls(size)
        }
    }
}
