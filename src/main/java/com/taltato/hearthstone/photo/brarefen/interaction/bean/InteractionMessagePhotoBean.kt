/*
 * Holds one photo interaction message: the sender's identity, text and time, plus an optional
 * image, sticker and local ImageInfo. Gson fills it from the annotated names, and it is copied
 * across components as a Parcelable. writeToParcel emits the fields in a fixed order and
 * createFromParcel reads them back in that same order, so a field added to one must be added at
 * the same position in the other. Each nullable nested object is preceded by a 1/0 presence
 * marker.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.UserAvatar
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.photo.brarefen.entity.InteractionImage
import com.taltato.hearthstone.photo.brarefen.entity.InteractionSticker

/**
 * imageInfo has no SerializedName, so Gson maps it by its field name.
 */
class InteractionMessagePhotoBean(@SerializedName("shareImageId")
                                  val shareImageId: String,
                                  @SerializedName("userAvatar")
                                  val userAvatar: UserAvatar?,
                                  @SerializedName("userId")
                                  private val userId: String,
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
                                  private val type: Int,
                                  val imageInfo: ImageInfo?): InteractionMessageBaseBean(),Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(shareImageId)
        // userAvatar goes through writeParcelable, which records its class. By contrast, image,
        // stick and imageInfo are written inline after a marker and rebuilt directly through their
        // CREATORs.
        parcel.writeParcelable(userAvatar, flags)
        parcel.writeString(userId)
        parcel.writeString(userName)
        parcel.writeString(desc)
        parcel.writeLong(time)
        // Marker 0 means null with nothing following, and marker 1 means the object's own fields
        // follow at once. For example, a null image followed by a present stick writes 0, then 1,
        // then the sticker's fields.
        if (image == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            image.writeToParcel(parcel, flags)
        }
        if (stick == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            stick.writeToParcel(parcel, flags)
        }
        parcel.writeInt(type)
        if (imageInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            imageInfo.writeToParcel(parcel, flags)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InteractionMessagePhotoBean> {
        override fun createFromParcel(parcel: Parcel): InteractionMessagePhotoBean {
            // Arguments are evaluated left to right, matching the write order. The four required
            // strings are asserted with !!, so a null read there throws NullPointerException.
            return InteractionMessagePhotoBean(
                parcel.readString()!!,
                parcel.readParcelable(InteractionMessagePhotoBean::class.java.classLoader),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                if (parcel.readInt() == 0) null else InteractionImage.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else InteractionSticker.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else ImageInfo.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<InteractionMessagePhotoBean?> {
            return arrayOfNulls(size)
        }

    }
}
