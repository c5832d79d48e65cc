/*
 * A Parcelable record describing one AI widget, for passing across processes. writeToParcel and
 * CREATOR must handle the fifteen fields in exactly the same order, because a Parcel is read by
 * position. Adding or reordering a field on only one side shifts every later value, for example an
 * Int read where a String was written.
 */
package com.taltato.cardservice

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class AiWidgetInfo(
    var widgetId: Int,
    var bundleId: String,
    var widgetName: String,
    var cardName: Int,
    var widgetPreview: String?,
    var widgetConfig: String?,
    var widgetDescription: String,
    var widgetSize: Int,
    var cardId: Int,
    var creator: String?,
    var timeStamp: Long,
    var accountId: String?,
    var options: Bundle?,
    var versionUpdate: Boolean,
    var sessionId: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * bundleId, widgetName and widgetDescription are non-null Strings and are read back with !!,
     * so they must stay non-null types.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(widgetId)
        dest.writeString(bundleId)
        dest.writeString(widgetName)
        dest.writeInt(cardName)
        dest.writeString(widgetPreview)
        dest.writeString(widgetConfig)
        dest.writeString(widgetDescription)
        dest.writeInt(widgetSize)
        dest.writeInt(cardId)
        dest.writeString(creator)
        dest.writeLong(timeStamp)
        dest.writeString(accountId)
        // options may hold nested Parcelables, so the reader passes this class's class loader to
        // unmarshal them.
        dest.writeBundle(options)
        // A boolean is stored as an Int: true is written as 1 and read back as 1 != 0, which gives
        // true; false goes through as 0.
        dest.writeInt(if (versionUpdate) 1 else 0)
        dest.writeString(sessionId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AiWidgetInfo> {
            override fun createFromParcel(source: Parcel): AiWidgetInfo {
                return AiWidgetInfo(
                    widgetId = source.readInt(),
                    bundleId = source.readString()!!,
                    widgetName = source.readString()!!,
                    cardName = source.readInt(),
                    widgetPreview = source.readString(),
                    widgetConfig = source.readString(),
                    widgetDescription = source.readString()!!,
                    widgetSize = source.readInt(),
                    cardId = source.readInt(),
                    creator = source.readString(),
                    timeStamp = source.readLong(),
                    accountId = source.readString(),
                    options = source.readBundle(AiWidgetInfo::class.java.classLoader),
                    versionUpdate = source.readInt() != 0,
                    sessionId = source.readString()
                )
            }

            override fun newArray(size: Int): Array<AiWidgetInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
