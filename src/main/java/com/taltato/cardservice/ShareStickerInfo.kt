/*
 * Holds a sticker record that travels both as JSON, through Gson with field names fixed by
 * @SerializedName, and as a Parcelable. parseJson and fromJson turn a string into an instance, or
 * null on failure. jsonStr and getJsonStr serialize the current values back. The parcel methods
 * write and read the six fields in one shared order.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Keep
data class ShareStickerInfo(
    @SerializedName("id")
    val id:String,
    @SerializedName("stickName")
    val stickName: String,
    @SerializedName("percentX")
    val percentX: Float,
    @SerializedName("percentY")
    val percentY: Float,
    @SerializedName("paddingGap")
    var paddingGap: Float = 0f,
    @SerializedName("extend")
    var extend: String = ""
):Parcelable{


    companion object {
        /**
         * Any exception Gson throws, such as one for malformed JSON, is logged at debug level and
         * becomes a null return instead of propagating.
         */
        fun parseJson(jsonStr: String):ShareStickerInfo?= runCatching {
            Gson().fromJson(jsonStr, ShareStickerInfo::class.java)
        }.getOrElse {
            Log.d("StickImageInfoBean", "createStickImageBeanFromJson error:$it")
            null
        }

        /**
         * Delegates unchanged to parseJson.
         */
        fun fromJson(jsonStr: String): ShareStickerInfo? = parseJson(jsonStr)

        @JvmField
        val CREATOR: Parcelable.Creator<ShareStickerInfo> = object : Parcelable.Creator<ShareStickerInfo> {

            // The three non-null string reads rely on writeToParcel having written non-null id,
            // stickName and extend, which their non-null types guarantee.
            override fun createFromParcel(parcel: Parcel): ShareStickerInfo {
                return ShareStickerInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<ShareStickerInfo?> {
                return arrayOfNulls(size)
            }
        }
    }


    val jsonStr: String @JvmName("jsonStr") get() = getJsonStr()

    fun getJsonStr():String {
        return  Gson().toJson(this);

    }



    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(stickName)
        dest.writeFloat(percentX)
        dest.writeFloat(percentY)
        dest.writeFloat(paddingGap)
        dest.writeString(extend)
    }

}
