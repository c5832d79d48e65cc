/*
 * A Parcelable snapshot of a card widget's view: widget, card and host ids, a view JSON string, a
 * user id and three nullable extra strings. The eight fields cross the Parcel in constructor
 * order. Every String is nullable, so none is forced with !! on reading.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

data class CardWidgetViewInfo(
    var widgetId: Int,
    var cardId: Int,
    var hostId: Int,
    var viewJson: String?,
    var userId: Int,
    var ext1: String?,
    var ext2: String?,
    var ext3: String?
) : Parcelable {

    /**
     * Declared in the body, so it is left out of the data class's equals, hashCode, copy and
     * toString and out of the Parcel. A Gson instance is built the first time this property is
     * accessed, including on an object made by createFromParcel.
     */
    private val gson: Gson by lazy {
        createGson()
    }

    private fun createGson() = Gson()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(widgetId)
        dest.writeInt(cardId)
        dest.writeInt(hostId)
        dest.writeString(viewJson)
        dest.writeInt(userId)
        dest.writeString(ext1)
        dest.writeString(ext2)
        dest.writeString(ext3)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardWidgetViewInfo> {
            override fun createFromParcel(source: Parcel): CardWidgetViewInfo {
                return CardWidgetViewInfo(
                    widgetId = source.readInt(),
                    cardId = source.readInt(),
                    hostId = source.readInt(),
                    viewJson = source.readString(),
                    userId = source.readInt(),
                    ext1 = source.readString(),
                    ext2 = source.readString(),
                    ext3 = source.readString()
                )
            }

            override fun newArray(size: Int): Array<CardWidgetViewInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
