/*
 * Holds view data as six nullable strings plus a theme id and makes it Parcelable. writeToParcel
 * writes the fields in declaration order and XViewInfoCreator reads them back in that same order,
 * so the two must change together. Equality, hashing and toString all cover the seven fields.
 */
package com.taltato.xservice

import android.os.Parcel
import android.os.Parcelable

class XViewInfo(
    private var viewType: String?,
    private var viewJson: String?,
    private var address: String?,
    private var extra1: String?,
    private var extra2: String?,
    private var extra3: String?,
    private val themeId: Int
) : Parcelable {
    /**
     * String templates print null as "null", so address "a" with a null viewType gives "a/null".
     */
    fun getAddressWithType(): String {
        return "$address/$viewType"
    }

    fun getAddress(): String? {
        return address
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * All seven fields take part, so two instances match only when every string and the theme id
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XViewInfo) return false
        if (viewType != other.viewType) return false
        if (viewJson != other.viewJson) return false
        if (address != other.address) return false
        if (extra1 != other.extra1) return false
        if (extra2 != other.extra2) return false
        if (extra3 != other.extra3) return false
        return themeId == other.themeId
    }

    /**
     * Uses the usual 31-multiplier scheme with null strings counted as 0, which keeps it
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = viewType?.hashCode() ?: 0
        result = 31 * result + (viewJson?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (extra1?.hashCode() ?: 0)
        result = 31 * result + (extra2?.hashCode() ?: 0)
        result = 31 * result + (extra3?.hashCode() ?: 0)
        result = 31 * result + themeId.hashCode()
        return result
    }

    override fun toString(): String {
        return "$viewType $viewJson $address $extra1 $extra2 $extra3 $themeId"
    }

    /**
     * Field order here is the contract with createFromParcel; inserting or reordering a field
     * breaks reading.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(viewType)
        parcel.writeString(viewJson)
        parcel.writeString(address)
        parcel.writeString(extra1)
        parcel.writeString(extra2)
        parcel.writeString(extra3)
        parcel.writeInt(themeId)
    }

    class XViewInfoCreator : Parcelable.Creator<XViewInfo> {
        override fun createFromParcel(parcel: Parcel): XViewInfo {
            // Arguments are read positionally in the order writeToParcel wrote them.
            return XViewInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<out XViewInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<XViewInfo> = XViewInfoCreator()
    }
}
