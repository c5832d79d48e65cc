/*
 * Holds a user's ids, region, avatar, name and active time for Gson and for parcel transfer.
 * equals compares all six fields. The avatar is written inline behind a 1/0 presence int rather
 * than as a Parcelable, so reading checks that int and then has UserAvatar read its own fields
 * from the same parcel position.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("userId")
    private val userId:String,
    @SerializedName("accountId")
    private val accountId:String,
    @SerializedName("region")
    private val region:String?,
    @SerializedName("avatar")
    val avatar: UserAvatar?,
    @SerializedName("name")
    val name:String?,
    @SerializedName("activeTime")
    private val activeTime:String?
) : Parcelable {

    /**
     * Avatars compare through UserAvatar's data-class equals, so two users match only if their
     * remote links and both Uris also match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserInfo

        if (userId != other.userId) return false
        if (accountId != other.accountId) return false
        if (region != other.region) return false
        if (avatar != other.avatar) return false
        if (name != other.name) return false
        if (activeTime != other.activeTime) return false

        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(accountId)
        dest.writeString(region)
        // Inline writing stores no class name for the avatar, so the reader must already know the
        // bytes that follow are a UserAvatar.
        if(avatar==null){
            dest.writeInt(0)
        }else{
            dest.writeInt(1)
            avatar.writeToParcel(dest,flags)
        }
        dest.writeString(name)
        dest.writeString(activeTime)
    }

    companion object CREATOR : Parcelable.Creator<UserInfo>{
        override fun createFromParcel(parcel: Parcel): UserInfo {

            return parcel.run {
                // userId and accountId are asserted non-null. The presence int must be read before
                // the avatar, and only 0 means absent, which keeps the read position in step with
                // writeToParcel.
                UserInfo(
                    readString()!!,
                    readString()!!,
                    readString(),
                    if(readInt() ==0)null else UserAvatar.createFromParcel(parcel),
                    readString(),
                    readString()
                )
            }

        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }

    }
}
