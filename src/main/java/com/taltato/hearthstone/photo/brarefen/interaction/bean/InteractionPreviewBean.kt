/*
 * Holds the data needed to preview one interaction item. It is built from an
 * InteractionMessageBean and passed between Android components as a Parcelable. fromMessage copies
 * the message's ids, local image, replacement image or sticker, type and time. matchesMessage
 * later decides whether another message refers to the same item. writeToParcel and BeanCreator
 * must write and read the fields in the same order, with a 0 or 1 flag ahead of each optional
 * nested object.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.taltato.cardservice.ShareStickerInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.brarefen.entity.InteractionImage
import com.taltato.hearthstone.photo.brarefen.entity.InteractionSticker

class InteractionPreviewBean(
    val shareImageId: String,
    val userId: String,
    val localImageUri: String?,
    val stickInfo: ShareStickerInfo?,
    val defaultAvatar: Int,
    var avatarUri: Uri?,
    var replaceImage: InteractionImage? = null,
    var replaceSticker: InteractionSticker? = null,
    var type: Int = -1,
    var createTime: Long
) : Parcelable {

    companion object {

        /**
         * stickInfo is a val, so a bean made here keeps it null. avatarUri starts null but is a
         * var and can be set afterwards. The avatar falls back to the default share-widget
         * drawable.
         */
        fun fromMessage(messageBean: InteractionMessageBean): InteractionPreviewBean =
            InteractionPreviewBean(
                shareImageId = messageBean.shareImageId,
                userId = messageBean.userId,
                localImageUri = messageBean.localImageUri,
                stickInfo = null,
                defaultAvatar = R.drawable.ic_share_widget_default_avatar,
                avatarUri = null,
                replaceImage = messageBean.image,
                replaceSticker = messageBean.stick,
                type = messageBean.type,
                createTime = messageBean.time
            )

        @JvmField
        val CREATOR: Parcelable.Creator<InteractionPreviewBean> = BeanCreator()

    }

    /**
     * Returns true when any one of three keys matches: the share image id, the local image URI, or
     * the media URL. Each key must be non-empty on the message side, so two items that both have
     * blank ids, URIs and URLs are never treated as the same.
     */
    fun matchesMessage(messageBean: InteractionMessageBean): Boolean {
        // Both sides take the same path: the sticker's share URL when there is one, otherwise the
        // image URL, otherwise an empty string.
        val stickerUrl = messageBean.stick?.shareImageUrl ?: messageBean.image?.imageUrl.orEmpty()
        val targetUrl = replaceSticker?.shareImageUrl ?: replaceImage?.imageUrl.orEmpty()
        return run {
            messageBean.shareImageId.isNotEmpty() && messageBean.shareImageId == shareImageId ||
                !messageBean.localImageUri.isNullOrEmpty() && messageBean.localImageUri == localImageUri ||
                stickerUrl.isNotEmpty() && stickerUrl == targetUrl
        }
    }

    class BeanCreator : Parcelable.Creator<InteractionPreviewBean> {
        /**
         * Reads fields in exactly the order writeToParcel writes them. The !! on shareImageId and
         * userId holds because both are non-null properties when written.
         */
        override fun createFromParcel(parcel: Parcel): InteractionPreviewBean =
            InteractionPreviewBean(
                shareImageId = parcel.readString()!!,
                userId = parcel.readString()!!,
                localImageUri = parcel.readString(),
                stickInfo = parcel.readParcelable(InteractionPreviewBean::class.java.classLoader),
                defaultAvatar = parcel.readInt(),
                avatarUri = parcel.readParcelable(InteractionPreviewBean::class.java.classLoader),
                replaceImage = (if (parcel.readInt() == 0) null else InteractionImage.CREATOR.createFromParcel(parcel)),
                replaceSticker = (if (parcel.readInt() == 0) null else InteractionSticker.CREATOR.createFromParcel(parcel)),
                type = parcel.readInt(),
                createTime = parcel.readLong()
            )

        override fun newArray(size: Int): Array<InteractionPreviewBean?> = arrayOfNulls(size)

    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(shareImageId)
        out.writeString(userId)
        out.writeString(localImageUri)
        out.writeParcelable(stickInfo, flags)
        out.writeInt(defaultAvatar)
        out.writeParcelable(avatarUri, flags)
        // A null object writes nothing of its own, so this 0/1 marker is what tells
        // createFromParcel whether an InteractionImage follows.
        if (replaceImage == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            replaceImage!!.writeToParcel(out, flags)
        }
        if (replaceSticker == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            replaceSticker!!.writeToParcel(out, flags)
        }
        out.writeInt(type)
        out.writeLong(createTime)
    }
}
