/*
 * Immutable sticker value made of a code and an extraInfo string. Gson maps it by key, it travels
 * as a Parcelable, and equality is by value over both fields.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Sticker data structure for screen time share widget
 */
class STInteractionSticker(
    @SerializedName("stickerCode")
    val stickerCode: String,
    @SerializedName("extraInfo")
    val extraInfo: String,
) : Parcelable {

    /**
     * createFromParcel reads the two strings back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(stickerCode)
        dest.writeString(extraInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "STInteractionSticker(stickerCode=$stickerCode, extraInfo=$extraInfo)"
    }

    /**
     * equals and hashCode use the same two fields, so stickers that are equal also hash alike and
     * behave consistently as map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is STInteractionSticker) return false
        return stickerCode == other.stickerCode && extraInfo == other.extraInfo
    }

    override fun hashCode(): Int {
        // The hash is 31 times the code's hash plus the extraInfo hash, so swapping the two values
        // usually changes the result.
        return stickerCode.hashCode() * 31 + extraInfo.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<STInteractionSticker> = ParcelCreator()
    }

    private class ParcelCreator : Parcelable.Creator<STInteractionSticker> {

        /**
         * !! throws if either string was written as null, although the non-null constructor types
         * keep that from happening when writing.
         */
        override fun createFromParcel(parcel: Parcel): STInteractionSticker {
            return STInteractionSticker(
                stickerCode = parcel.readString()!!,
                extraInfo = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<STInteractionSticker?> {
            return arrayOfNulls(size)
        }
    }
}
