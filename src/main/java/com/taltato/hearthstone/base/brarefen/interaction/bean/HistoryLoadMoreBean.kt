/*
 * Marker entry for loading more history inside a message list. It inherits from
 * InteractionMessageBaseBean but overrides parceling with its own one-int write and a creator that
 * rebuilds a default instance, so the inherited isSelect flag is not carried through a parcel.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable

open class HistoryLoadMoreBean : InteractionMessageBaseBean() {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class LoadMoreCreator : Parcelable.Creator<HistoryLoadMoreBean> {
        override fun newArray(size: Int): Array<out HistoryLoadMoreBean?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): HistoryLoadMoreBean {
            source.readInt()
            return HistoryLoadMoreBean()
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HistoryLoadMoreBean> = LoadMoreCreator()
    }

}
