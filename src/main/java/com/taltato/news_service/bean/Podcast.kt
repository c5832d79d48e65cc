/*
 * Holds one podcast entry, filled by Gson from the JSON keys given, and sends it across Android
 * Parcels. writeToParcel and createFromParcel must keep the same order: a flag int, then the id
 * long only when present, then title, link, categoryId and createTime as strings. Reordering
 * either side corrupts every field read after the change.
 */
package com.taltato.news_service.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Podcast(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("link")
    val link: String?,
    @SerializedName("categoryId")
    val categoryId: String?,
    @SerializedName("createTime")
    val createTime: String?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading flag marks whether the nullable id follows
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(id)
        }
        dest.writeString(title)
        dest.writeString(link)
        dest.writeString(categoryId)
        dest.writeString(createTime)
    }

    companion object CREATOR : Parcelable.Creator<Podcast> {
        override fun createFromParcel(parcel: Parcel): Podcast {
            // The id flag is read first: 0 gives a null id; otherwise the next long is the id, so
            // writing 1 then 42 yields id 42.
            return Podcast(
                parcel.readInt().let { if (it == 0) null else parcel.readLong() },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<Podcast?> {
            return arrayOfNulls(size)
        }
    }
}
