/*
 * Generic page envelope for paged interaction history, with page number, page size, total count
 * and that page's items, filled by Gson from the serialized names. The setters are private, so
 * code outside the class cannot assign these fields. Parceling carries none of them: writeToParcel
 * writes one int, and the creator returns a new instance with defaults.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class InteractionHistoryPageBaseInfo<T> : Parcelable {

    @SerializedName("firstPageRequestTime") val firstPageRequestTime: String = ""

    // 页码
    @SerializedName("pageNo") var pageNo: Int = 0
        private set

    // 当前页大小
    @SerializedName("pageSize") var pageSize: Int = 0
        private set

    // 历史记录总条数
    @SerializedName("totalSize") var totalSize: Int = 0
        private set

    // pageSize 条 互动历史记录
    @SerializedName("pageData") var pageData: List<T>? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class PageInfoCreator : Parcelable.Creator<InteractionHistoryPageBaseInfo<*>> {
        override fun createFromParcel(source: Parcel): InteractionHistoryPageBaseInfo<*> {
            source.readInt()
            // The element type is erased, so an Any-typed instance is built; pageNo, pageSize and
            // totalSize come back as 0 and pageData as null.
            return InteractionHistoryPageBaseInfo<Any>()
        }

        override fun newArray(size: Int): Array<out InteractionHistoryPageBaseInfo<*>?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionHistoryPageBaseInfo<*>> = PageInfoCreator()
    }

}
