/*
 * Holds the two lists of an interaction payload: messages and previews. Gson fills them from the
 * serialized names, and the class passes between components as a Parcelable. writeToParcel writes
 * each list as a presence flag (0 for null, 1 otherwise), then its size, then each element through
 * writeParcelable. The creator reads in exactly that order, so both sides must change together.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

// 互动实体
class InterActionBean(
    @SerializedName("interactionMessageListBean") val messageList: List<InteractionMessageBaseBean>?,
    @SerializedName("interactionPreviewListBean") val previewList: List<InteractionPreviewBaseBean>?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            // An empty list still writes 1 and then size 0, so it comes back as an empty list, not
            // null.
            if (messageList == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(messageList.size)
                for (msg: InteractionMessageBaseBean in messageList) {
                    // writeParcelable records each element's class name, so subclasses are rebuilt
                    // through their own CREATOR on read.
                    writeParcelable(msg, flags)
                }
            }
            if (previewList == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(previewList.size)
                for (preview: InteractionPreviewBaseBean in previewList) {
                    writeParcelable(preview, flags)
                }
            }
        }
    }

    class InterActionCreator : Parcelable.Creator<InterActionBean> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): InterActionBean {
            val messageList = if (parcel.readInt() == 0) null else ArrayList<InteractionMessageBaseBean?>().apply {
                val size = parcel.readInt()
                var index = 0
                // Reads exactly size elements; readParcelable can yield null, hence the nullable
                // element type here.
                while (index != size) {
                    add(parcel.readParcelable<InteractionMessageBaseBean>(InterActionBean::class.java.classLoader))
                    index++
                }
            }
            // Must follow the message list, mirroring the write order; reading previews first
            // would misinterpret the message list's flag and size.
            val previewList = if (parcel.readInt() == 0) null else ArrayList<InteractionPreviewBaseBean?>().apply {
                val size = parcel.readInt()
                var index = 0
                while (index != size) {
                    add(parcel.readParcelable<InteractionPreviewBaseBean>(InterActionBean::class.java.classLoader))
                    index++
                }
            }
            // The unchecked casts only change the static element type and do not inspect the
            // elements.
            return InterActionBean(
                messageList as List<InteractionMessageBaseBean>?, previewList as List<InteractionPreviewBaseBean>?
            )
        }

        override fun newArray(size: Int): Array<out InterActionBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InterActionBean> = InterActionCreator()
    }
}
