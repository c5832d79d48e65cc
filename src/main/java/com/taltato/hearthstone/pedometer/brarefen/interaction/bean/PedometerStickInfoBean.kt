/*
 * Extends StickInfoBean with a page index and parcels the whole bean as its Gson JSON form rather
 * than field by field. writeToParcel writes an int marker and then the JSON. The nested Creator,
 * exposed as the static CREATOR field, skips the marker and parses the JSON through fromJson. A
 * null string or a failed parse yields a default-constructed bean instead of an exception.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean

open class PedometerStickInfoBean : StickInfoBean(){
    /**
     * pageIndex is serialized under the JSON key "id", not under its own name.
     */
    @SerializedName("id")
    var pageIndex: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return super.toString() + "PedometerStickInfoBean(pageIndex=$pageIndex)"
    }

    // A marker value is parcelled, followed by the bean's JSON form.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        // Gson also serializes fields inherited from StickInfoBean, so they survive the round
        // trip.
        parcel.writeString(Gson().toJson(this))
    }

    class Creator : Parcelable.Creator<PedometerStickInfoBean> {
        override fun createFromParcel(parcel: Parcel): PedometerStickInfoBean {
            // The marker is read and discarded; the bean is rebuilt from its JSON form.
            parcel.readInt()
            return parcel.readString()?.let { PedometerStickInfoBean.fromJson(it) }
                ?: PedometerStickInfoBean()
        }

        override fun newArray(size: Int): Array<PedometerStickInfoBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PedometerStickInfoBean> = Creator()

        /**
         * Any exception thrown by Gson is logged at debug level, and null is returned instead of
         * the error being propagated.
         */
        fun fromJson(jsonStr: String): PedometerStickInfoBean?{
            return runCatching {
                Gson().fromJson(jsonStr, PedometerStickInfoBean::class.java)
            }.onFailure {
                Log.d("PedometerStickInfoBean","PedometerStickInfoBean error:$it")
            }.getOrNull()
        }
    }
}
