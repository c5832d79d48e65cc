/*
 * A mutable record of one widget share, passed between processes as a Parcelable. It is a plain
 * class rather than a data class, so it compares by reference and has no generated copy or
 * hashCode. The thirteen fields must go through writeToParcel and createFromParcel in the same
 * order, one for one.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable

//分享信息
class BaseShareInfo(
    var shareId: String,
    var widgetId: Int,
    var cardId: Int,
    var shareType: Int,
    var shareState: Int,
    var creator: String?,
    var receiver: String?,
    var isAdded: Boolean,
    var shareLocation: String?,
    var timeStamp: String,
    var widgetConfig: String?,
    var accountId: String?,
    var loginState: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Builds a brace-wrapped log line of ten fields; timeStamp, widgetConfig and loginState are
     * not included.
     */
    override fun toString(): String {
        return "{" +
            "shareId = $shareId" +
            ", widgetId = $widgetId" +
            ", cardId = $cardId" +
            ", shareType = $shareType" +
            ", shareState = $shareState" +
            ", creator = $creator" +
            ", receiver = $receiver" +
            ", isAdded = $isAdded" +
            ", shareLocation = $shareLocation" +
            ", accountId = $accountId" +
            "}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(shareId)
        dest.writeInt(widgetId)
        dest.writeInt(cardId)
        dest.writeInt(shareType)
        dest.writeInt(shareState)
        dest.writeString(creator)
        dest.writeString(receiver)
        // isAdded is stored as 1 or 0 and restored by comparing it with 0.
        dest.writeInt(if (isAdded) 1 else 0)
        dest.writeString(shareLocation)
        // timeStamp is a String here, unlike the Long in AiWidgetInfo. Like shareId, it is read
        // back with !!, so it must be written non-null.
        dest.writeString(timeStamp)
        dest.writeString(widgetConfig)
        dest.writeString(accountId)
        dest.writeInt(loginState)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BaseShareInfo> {
            override fun createFromParcel(source: Parcel): BaseShareInfo {
                return BaseShareInfo(
                    shareId = source.readString()!!,
                    widgetId = source.readInt(),
                    cardId = source.readInt(),
                    shareType = source.readInt(),
                    shareState = source.readInt(),
                    creator = source.readString(),
                    receiver = source.readString(),
                    isAdded = source.readInt() != 0,
                    shareLocation = source.readString(),
                    timeStamp = source.readString()!!,
                    widgetConfig = source.readString(),
                    accountId = source.readString(),
                    loginState = source.readInt()
                )
            }

            override fun newArray(size: Int): Array<BaseShareInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
