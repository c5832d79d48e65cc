/*
 * Holds one history entry, filled from JSON through Gson's SerializedName keys and moved between
 * Android components as a Parcel. writeToParcel and createFromParcel must visit the fields in the
 * same order. The nullable sticker is preceded by an int flag that tells the reader whether to
 * parse it.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.entity.InteractionHistoryPageBaseItem
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.STInteractionSticker

/**
 * Keep stops shrinking tools from renaming these fields, so the Gson keys still match them after
 * minification.
 */
@Keep
data class STInteractionHistoryPageItem (
    @SerializedName("id")
    val id: String,

    @SerializedName("shareId")
    val shareId: String,

    @SerializedName("userId")
    val userId: String,

    @SerializedName("userLocation")
    val userLocation: String,

    @SerializedName("location")
    val location: String,

    @SerializedName("postType")
    val postType: Int,

    @SerializedName("postSticker")
    val postSticker: STInteractionSticker?,

    @SerializedName("widgetInfo")
    val widgetInfo: String?,

    @SerializedName("createTime")
    val createTime: String
) : InteractionHistoryPageBaseItem() {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(shareId)
        dest.writeString(userId)
        dest.writeString(userLocation)
        dest.writeString(location)
        dest.writeInt(postType)
        // A flag of 0 means there is no sticker. A flag of 1 means the sticker's own fields
        // follow, and createFromParcel then hands them to STInteractionSticker.CREATOR.
        if (postSticker == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            postSticker.writeToParcel(dest, flags)
        }
        // widgetInfo may be null; writeString records the null so that readString returns null
        // again.
        dest.writeString(widgetInfo)
        dest.writeString(createTime)
    }

    companion object CREATOR : Parcelable.Creator<STInteractionHistoryPageItem> {
        /**
         * Reads the fields in the exact order they were written. The non-null String fields use !!
         * because writeToParcel only ever wrote non-null values for them.
         */
        override fun createFromParcel(parcel: Parcel): STInteractionHistoryPageItem {
            return STInteractionHistoryPageItem(
                id = parcel.readString()!!,
                shareId = parcel.readString()!!,
                userId = parcel.readString()!!,
                userLocation = parcel.readString()!!,
                location = parcel.readString()!!,
                postType = parcel.readInt(),
                postSticker = if (parcel.readInt() == 0) null else STInteractionSticker.CREATOR.createFromParcel(parcel),
                widgetInfo = parcel.readString(),
                createTime = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<STInteractionHistoryPageItem?> {
            return arrayOfNulls(size)
        }
    }
}
