/*
 * Base type for the entries in InterActionBean's preview list, carrying a creator avatar. Its
 * parcel form is a single int, so userAvatar is dropped when an instance crosses a parcel. The
 * creator returns an instance with a null avatar.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import app.widget.model.StickerUserAvatar

// 所有条目的父类
open class InteractionPreviewBaseBean : Parcelable {
    // 创建者
    var userAvatar: StickerUserAvatar? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class PreviewCreator : Parcelable.Creator<InteractionPreviewBaseBean> {
        override fun createFromParcel(parcel: Parcel): InteractionPreviewBaseBean {
            parcel.readInt()
            return InteractionPreviewBaseBean()
        }

        override fun newArray(size: Int): Array<out InteractionPreviewBaseBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionPreviewBaseBean> = PreviewCreator()
    }
}
