/*
 * Pairs a required code string with an optional Uri and can be passed through a Parcel. The write
 * and read order is code first, then uri. equals and hashCode both use the two fields.
 */
package com.taltato.cardservice.bean

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class StickerResourceInfo(
    val code: String,
    val uri: Uri?
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StickerResourceInfo) {
            return false
        }
        if (code != other.code) {
            return false
        }
        if (uri != other.uri) {
            return false
        }
        return true
    }

    /**
     * A null uri adds 0, matching equals, which treats two null uris as equal.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + (uri?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StickerResourceInfo(code=$code, uri=$uri)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        // writeParcelable stores the Uri's class name along with its data and also handles null,
        // which is why the reader needs a class loader.
        dest.writeParcelable(uri, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StickerResourceInfo> = Creator()
    }

    class Creator : Parcelable.Creator<StickerResourceInfo> {
        override fun createFromParcel(parcel: Parcel): StickerResourceInfo {
            // The `!!` throws if a null code string was parcelled. The uri is rebuilt using this
            // class's loader, which finds android.net.Uri.
            return StickerResourceInfo(
                parcel.readString()!!,
                parcel.readParcelable(StickerResourceInfo::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<StickerResourceInfo?> {
            return arrayOfNulls(size)
        }
    }
}
