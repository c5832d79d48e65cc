/*
 * Carries one card widget share record between components as a Parcelable. writeToParcel writes
 * the seventeen constructor values in declaration order, and CREATOR.createFromParcel reads them
 * back in that same order, so adding, removing or reordering a field means changing both methods
 * together. Booleans travel as ints, and the nested CardWidgetMetaInfo and the options Bundle are
 * read with this class's class loader.
 */
package com.taltato.cardservice

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class BrareFenInfo(
    val shareId:String,
    val widgetId: Int,
    private val cardId:Int,
    private val shareType:Int,
    val shareState:Int,

    val creator: String?,
    val receiver:String?,
    private val isAdded:Boolean,
    val shareLocation:String?,
    val timeStamp: String,
    private val accountId:String?,
    private val widgetConfig:String?,
    private val metaInfo: CardWidgetMetaInfo,
    private val isCreatedByMe:Boolean,
    private val isCurrentAccount:Boolean,
    private val loginState:Int,
    private val options: Bundle?
) :Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(shareId)
        dest.writeInt(widgetId)
        dest.writeInt(cardId)
        dest.writeInt(shareType)
        dest.writeInt(shareState)
        dest.writeString(creator)
        dest.writeString(receiver)
        // Booleans are written as 1 or 0, and createFromParcel treats any non-zero int as true.
        dest.writeInt(if(isAdded)1 else 0)
        dest.writeString(shareLocation)
        dest.writeString(timeStamp)
        dest.writeString(accountId)
        dest.writeString(widgetConfig)
        dest.writeParcelable(metaInfo,flags)
        dest.writeInt(if(isCreatedByMe)1 else 0)
        dest.writeInt(if(isCurrentAccount)1 else 0)
        dest.writeInt(loginState)
        dest.writeBundle(options)
    }

    /**
     * Naming the companion object CREATOR makes Kotlin emit a static CREATOR field on the class,
     * which is where Android looks for the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<BrareFenInfo>{

        override fun createFromParcel(parcel: Parcel): BrareFenInfo {
            return parcel.run {

                 // shareId, timeStamp and metaInfo are asserted non-null. A parcel holding null in
                 // any of those slots throws a NullPointerException instead of producing a record.
                 BrareFenInfo(readString()!!,
                    readInt(),
                    readInt(),
                    readInt(),
                     readInt(),
                     readString(),
                     readString(),
                    readInt() != 0,
                     readString(),
                     readString()!!,
                     readString(),
                     readString(),
                     readParcelable<CardWidgetMetaInfo>(BrareFenInfo::class.java.classLoader)!!,
                     readInt() != 0,
                     readInt() != 0,
                     readInt(),
                     readBundle(BrareFenInfo::class.java.classLoader)

            )
            }
        }

        override fun newArray(size: Int): Array<BrareFenInfo?> {
            return arrayOfNulls(size)
        }
    }
}
