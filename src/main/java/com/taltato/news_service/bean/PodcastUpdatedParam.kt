/*
 * Carries a podcast list across Android Parcels, together with whether a user triggered the
 * update. It writes the flag as an int, then the list size, then each Podcast in Podcast's own
 * layout. createFromParcel reads them back in exactly that order.
 */
package com.taltato.news_service.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class PodcastUpdatedParam(
    val isTriggeredByUser: Boolean,
    val podcast: List<Podcast>,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isTriggeredByUser) 1 else 0)
        dest.writeInt(podcast.size)
        podcast.forEach { it.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<PodcastUpdatedParam> {
        override fun createFromParcel(parcel: Parcel): PodcastUpdatedParam {
            return PodcastUpdatedParam(
                parcel.readInt() != 0,
                MutableList(parcel.readInt()) {
                    // Each call moves the parcel past one Podcast, so entries are rebuilt in their
                    // written order.
                    Podcast.CREATOR.createFromParcel(parcel)
                })
        }

        override fun newArray(size: Int): Array<PodcastUpdatedParam?> {
            return arrayOfNulls(size)
        }
    }
}
