/*
 * Carries a list of ImageInfo entries plus a hasData flag, mapped from JSON by Gson field names
 * and passed between Android components as a Parcelable. writeToParcel and createFromParcel must
 * keep the same field order.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BrareFenImageInfo(
    @SerializedName("imageInfos")
    val imageInfos: List<ImageInfo>,
    @SerializedName("hasData")
    val hasData: Boolean
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count is written first so the reader knows how many inline ImageInfo records follow;
        // an empty list writes 0 and reads back as an empty list.
        parcel.writeInt(imageInfos.size)
        imageInfos.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (hasData) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BrareFenImageInfo> {
        override fun createFromParcel(parcel: Parcel): BrareFenImageInfo {
            return BrareFenImageInfo(
                ArrayList<ImageInfo>().apply{
                    val size = parcel.readInt()
                    for(i in 0..< size){
                        add(ImageInfo.createFromParcel(parcel))
                    }
                },
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<BrareFenImageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
