/*
 * Describes one photo to show by file path, app URI path, a state code and a drawable id, and
 * carries it as a Parcelable.
 */
package com.taltato.hearthstone.photo.bean

import android.os.Parcel
import android.os.Parcelable

data class PhotoShowBean(
    val path: String = "",
    val appPhotoUriPath: String = "",
    val photoState: Int = 0,
    val drawableId: Int = -1,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here must match createFromParcel; the strings are never null because both
        // properties are non-null.
        dest.writeString(path)
        dest.writeString(appPhotoUriPath)
        dest.writeInt(photoState)
        dest.writeInt(drawableId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoShowBean> {
        override fun createFromParcel(parcel: Parcel): PhotoShowBean {
            return PhotoShowBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<PhotoShowBean?> {
            return arrayOfNulls(size)
        }
    }
}
