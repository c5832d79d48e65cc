/*
 * One interaction message in the history list, mapped from JSON and parceled by hand as a
 * HistoryBaseBean subtype. writeToParcel emits the fields in a fixed order, and the creator reads
 * them back in that same order as constructor arguments, so any added or reordered field must
 * change both sides together. isSelect is the only mutable field, and it travels through the
 * parcel with the rest.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.UserAvatar
import com.taltato.hearthstone.photo.brarefen.entity.InteractionImage
import com.taltato.hearthstone.photo.brarefen.entity.InteractionSticker

class InteractionMessageBean(
    @SerializedName("shareImageId")
    val shareImageId: String,
    @SerializedName("userAvatar")
    val userAvatar: UserAvatar?,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("userName")
    val userName: String,
    @SerializedName("desc")
    val desc: String,
    @SerializedName("time")
    val time: Long,
    @SerializedName("image")
    val image: InteractionImage?,
    @SerializedName("stick")
    val stick: InteractionSticker?,
    @SerializedName("type")
    val type: Int,
    @SerializedName("localImageUri")
    val localImageUri: String?,
    @SerializedName("isSelect")
    var isSelect: Boolean = false) : HistoryBaseBean() {

    @Suppress("DEPRECATION")
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(shareImageId)
        // The avatar is written as a nested Parcelable, which records its class name; the creator
        // reads it back with this class's class loader.
        out.writeParcelable(userAvatar, flags)
        out.writeString(userId)
        out.writeString(userName)
        out.writeString(desc)
        out.writeLong(time)
        val interActionImage = image
        // Image and sticker each get a 0/1 presence flag before their own fields; the creator
        // checks the flag before calling that type's CREATOR.
        if (interActionImage == null) out.writeInt(0) else {
            out.writeInt(1)
            interActionImage.writeToParcel(out, flags)
        }
        val interActionMessageSticker = stick
        if (interActionMessageSticker == null) out.writeInt(0) else {
            out.writeInt(1)
            interActionMessageSticker.writeToParcel(out, flags)
        }
        out.writeInt(type)
        // localImageUri may be null; writeString and readString carry the null through.
        out.writeString(localImageUri)
        // The boolean is stored as an int; the creator maps any nonzero value to true.
        out.writeInt(if (isSelect) 1 else 0)
    }

    class InteractionMessageBeanCreator : Parcelable.Creator<InteractionMessageBean> {

        override fun createFromParcel(parcel: Parcel): InteractionMessageBean {
            @Suppress("DEPRECATION")
            return InteractionMessageBean(parcel.readString()!!, parcel.readParcelable(InteractionMessageBean::class.java.classLoader),
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readLong(),
                if (parcel.readInt() == 0) null else InteractionImage.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else InteractionSticker.CREATOR.createFromParcel(parcel),
                parcel.readInt(), parcel.readString(), (parcel.readInt() != 0)
            )
        }

        override fun newArray(size: Int): Array<InteractionMessageBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = InteractionMessageBeanCreator()
    }

}
