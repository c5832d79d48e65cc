/*
 * Stand-in for the vendor xservice-core SDK's device record (com.taltato.xservicecore, not
 * available here): a device as the system's XService reports it, with its battery levels
 * (-1 when not known), passed across Binder as a Parcelable.
 */
package com.taltato.xservicecore

import android.os.Parcel
import android.os.Parcelable

class XDevice(
    val address: String,
    val name: String?,
    val leftBattery: Int,
    val rightBattery: Int,
    val caseBattery: Int,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(name)
        parcel.writeInt(leftBattery)
        parcel.writeInt(rightBattery)
        parcel.writeInt(caseBattery)
    }

    override fun toString() = "XDevice($address, $name, L=$leftBattery, R=$rightBattery, case=$caseBattery)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<XDevice> {
            override fun createFromParcel(parcel: Parcel) =
                XDevice(parcel.readString()!!, parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt())

            override fun newArray(size: Int) = arrayOfNulls<XDevice>(size)
        }
    }
}
