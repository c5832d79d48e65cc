/*
 * Describes one sticker by name and its position as fractions of the parent's width and height,
 * defaulting to the centre at 0.5. It parcels its data: a marker int, then the name, then x and y,
 * which the creator reads back in the same order. jsonStr serializes the current fields with Gson,
 * and isSameData compares all three values.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

open class StickInfoBean() : Parcelable {
    @SerializedName("stickName") var stickName: String = ""
    @SerializedName("percentX") var percentX: Float = 0.5f // 相对父控件的宽度占比 0f-1f
    @SerializedName("percentY") var percentY: Float = 0.5f // 相对父控件的高度占比 0f-1f

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order marker, name, x, y must match StickCreator.createFromParcel exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeString(stickName)
        dest.writeFloat(percentX)
        dest.writeFloat(percentY)
    }

    val jsonStr: String
        get() {
            // Creates a new Gson on each access and reflects the current field values.
            return Gson().toJson(this)
        }

    fun isSameData(stickerInfo: StickInfoBean?): Boolean {
        // A null argument makes every safe call null, so the result is false; floats compare
        // exactly, so 0.5f and 0.50001f count as different.
        return stickName == stickerInfo?.stickName && percentX == stickerInfo?.percentX && percentY == stickerInfo?.percentY
    }

    class StickCreator : Parcelable.Creator<StickInfoBean> {
        override fun createFromParcel(parcel: Parcel): StickInfoBean {
            parcel.readInt()
            return StickInfoBean().apply {
                // A null string read back becomes empty, matching the field default.
                stickName = parcel.readString() ?: ""
                percentX = parcel.readFloat()
                percentY = parcel.readFloat()
            }
        }

        override fun newArray(size: Int): Array<out StickInfoBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StickInfoBean> = StickCreator()

    }
}
