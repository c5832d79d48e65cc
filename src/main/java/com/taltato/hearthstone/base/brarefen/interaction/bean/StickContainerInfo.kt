/*
 * Pairs a sticker's placement data (StickInfoBean) with a user avatar, both filled from JSON by
 * Gson. Its Parcelable form writes only one int and rebuilds an empty container, so neither
 * stickInfo nor userAvatar survives parceling, even though StickInfoBean parcels its own fields.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import app.widget.model.StickerUserAvatar
import com.google.gson.annotations.SerializedName

open class StickContainerInfo : Parcelable {
    @SerializedName("stickInfo") var stickInfo: StickInfoBean? = null
    @SerializedName("userAvatar") var userAvatar: StickerUserAvatar? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class ContainerCreator : Parcelable.Creator<StickContainerInfo> {
        override fun createFromParcel(parcel: Parcel): StickContainerInfo {
            // Only the marker is consumed; both properties stay null on the rebuilt instance.
            parcel.readInt()
            return StickContainerInfo()
        }

        override fun newArray(size: Int): Array<out StickContainerInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StickContainerInfo> = ContainerCreator()
    }
}
