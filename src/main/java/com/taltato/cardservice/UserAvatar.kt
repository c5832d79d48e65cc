/*
 * Holds a user's avatar as a remote link plus separate day and night image Uris. resolveAvatar
 * picks one of the two Uris from the current UI night mode. The parcel carries the link string
 * followed by both Uris as Parcelables, in the same order on write and read.
 */
package com.taltato.cardservice

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserAvatar(
    @SerializedName("remoteLink")
    val remoteLink:String?,
    @SerializedName("dayAvatar")
    private val dayAvatar: Uri?,
    @SerializedName("nightAvatar")
    private val nightAvatar: Uri?) :  Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Either branch may return null, because there is no fallback from a missing day Uri to the
     * night one or back. Only a night setting other than undefined or yes selects dayAvatar.
     */
    fun resolveAvatar(context: Context):Uri? {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Undefined or night mode falls back to the night avatar
        return if (nightMode != Configuration.UI_MODE_NIGHT_UNDEFINED && nightMode != Configuration.UI_MODE_NIGHT_YES) {
            dayAvatar
        } else {
            nightAvatar
        }
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteLink)
        dest.writeParcelable(dayAvatar,flags)
        dest.writeParcelable(nightAvatar,flags)

    }

    companion object CREATOR : Parcelable.Creator<UserAvatar>{

        override fun createFromParcel(parcel: Parcel): UserAvatar {
            return parcel.run {
                // Both Uris are read with this class's loader and may come back null, matching the
                // nullable writes.
                UserAvatar(readString(),
                 readParcelable(UserAvatar::class.java.classLoader),
                    readParcelable(UserAvatar::class.java.classLoader)
                )
            }
        }

        override fun newArray(size: Int): Array<UserAvatar?> {
            return arrayOfNulls(size)
        }
    }
}
