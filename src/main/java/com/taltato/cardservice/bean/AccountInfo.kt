/*
 * Holds one account's id, login flag, optional avatar, name, email, region and nothingToken, with
 * Gson names for JSON and Parcelable support for passing it between Android components. The field
 * order in writeToParcel and Creator.createFromParcel must match exactly: id, login flag, an
 * avatar marker with the avatar's own fields, then four nullable strings. equals and hashCode both
 * cover all seven properties, so instances with equal values behave the same as map keys.
 */
package com.taltato.cardservice.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.UserAvatar

class AccountInfo(
    @SerializedName("accountId")
    val accountId: String,
    @SerializedName("isLogin")
    private val isLogin: Boolean,
    @SerializedName("avatar")
    val avatar: UserAvatar?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    private val email: String?,
    @SerializedName("region")
    val region: String?,
    @SerializedName("nothingToken")
    val nothingToken: String?
) : Parcelable {

    /**
     * Compares the properties one by one and returns false at the first mismatch; the avatar is
     * compared through UserAvatar's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountInfo) {
            return false
        }
        if (accountId != other.accountId) {
            return false
        }
        if (isLogin != other.isLogin) {
            return false
        }
        if (avatar != other.avatar) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (email != other.email) {
            return false
        }
        if (region != other.region) {
            return false
        }
        if (nothingToken != other.nothingToken) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with a multiplier of 31, in the same order as equals. A null field
        // counts as 0, so objects that equals treats as equal get the same hash.
        var result = accountId.hashCode()
        result = 31 * result + isLogin.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + (nothingToken?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AccountInfo(accountId=$accountId, isLogin=$isLogin, avatar=$avatar, name=$name, " +
                "email=$email, region=$region, nothingToken=$nothingToken)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accountId)
        // The Boolean is stored as an int, and createFromParcel reads any nonzero value as true.
        dest.writeInt(if (isLogin) 1 else 0)
        // The 0/1 marker tells the reader whether avatar fields follow. The avatar is written
        // inline through its own writeToParcel, so no class name is stored and the reader must
        // call UserAvatar.CREATOR directly.
        if (avatar == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            avatar.writeToParcel(dest, flags)
        }
        dest.writeString(name)
        dest.writeString(email)
        dest.writeString(region)
        dest.writeString(nothingToken)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountInfo> = Creator()
    }

    class Creator : Parcelable.Creator<AccountInfo> {
        override fun createFromParcel(parcel: Parcel): AccountInfo {
            // Reads values in the same order they were written. The `!!` on accountId throws
            // NullPointerException if the parcel holds a null string at that position.
            return AccountInfo(
                parcel.readString()!!,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) {
                    // A marker of 0 means no avatar bytes were written, so nothing more is read
                    // for it.
                    null
                } else {
                    UserAvatar.CREATOR.createFromParcel(parcel)
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Gives Android a sized array of empty slots that it fills while unparcelling a list.
         */
        override fun newArray(size: Int): Array<AccountInfo?> {
            return arrayOfNulls(size)
        }
    }
}
