package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable

/**
 * Meta info of a card widget as the host registered it: the provider's package and the authority
 * of its card provider.
 */
data class CardWidgetMetaInfo(
    var packageName: String?,
    var authority: String?
) : Parcelable {
    val providerClass: String? get() = authority


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        dest.writeString(authority)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardWidgetMetaInfo> {
            override fun createFromParcel(source: Parcel): CardWidgetMetaInfo {
                return CardWidgetMetaInfo(
                    packageName = source.readString(),
                    authority = source.readString()
                )
            }

            override fun newArray(size: Int): Array<CardWidgetMetaInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
