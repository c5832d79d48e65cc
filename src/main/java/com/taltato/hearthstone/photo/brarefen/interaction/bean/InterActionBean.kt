/*
 * Holds two optional lists parsed from JSON, interaction messages and interaction previews, and
 * parcels them by hand. Each list is written as a presence flag (0 for null, 1 otherwise), then
 * its size, then each element in order. The creator reads the same fields in the same order and
 * rebuilds each element through that element type's CREATOR. An empty list is written as flag 1
 * and size 0, so it comes back empty rather than null.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class InterActionBean(
    @SerializedName("interactionMessageListBean")
    val interactionMessageList: List<InteractionMessageBean>?,

    @SerializedName("interactionPreviewListBean")
    val interactionPreviewList: List<InteractionPreviewBean>?
) : Parcelable{

    @Suppress("DEPRECATION")
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The local copy lets the compiler smart-cast the property for the null check.
        val messageList = interactionMessageList
        if (messageList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(messageList.size)
            messageList.forEach {
                it.writeToParcel(out, flags)
            }
        }
        val previewBeanList = interactionPreviewList
        if (previewBeanList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(previewBeanList.size)
            previewBeanList.forEach {
                it.writeToParcel(out, flags)
            }
        }
    }

    override fun describeContents() = 0

    class InterActionBeanCreator : Parcelable.Creator<InterActionBean> {

        /**
         * Kotlin evaluates constructor arguments left to right, so the whole message list is read
         * before the preview flag, matching the write order.
         */
        override fun createFromParcel(parcel: Parcel): InterActionBean {
            @Suppress("DEPRECATION")
            return InterActionBean(
                if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                    ArrayList<InteractionMessageBean>(size).apply {
                        for (i in 0..<size) {
                            add(InteractionMessageBean.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                    ArrayList<InteractionPreviewBean>(size).apply {
                        for (it in 0..<size) {
                            add(InteractionPreviewBean.CREATOR.createFromParcel(parcel))
                        }
                    }
                })
        }

        override fun newArray(size: Int): Array<InterActionBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = InterActionBeanCreator()
    }

}
