/*
 * Holds the page info, BrareFenInfo and optional message behind a pedometer interaction preview,
 * and resolves from them the widget config and sticker to show. obtainConfigBean prefers the
 * message's widgetData over pedometerPageInfo. obtainStickInfos reads pedometerPageInfo only for a
 * local message and the message's stick otherwise.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.screentime.brarefen.interaction.bean.ScreenTimeStickInfoBean

open class InteractionPreviewPedometerBean : InteractionPreviewBaseBean() {
    var pedometerPageInfo: PedometerPageInfo? = null
    var brareFenInfo: BrareFenInfo? = null
    var message: InteractionMessagePedometerBean? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only one marker int is written, and CREATOR reads just that int and returns a new instance,
     * so all three properties come back null after parcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun toString(): String {
        return "InteractionPreviewPedometerBean(pedometerPageInfo=$pedometerPageInfo, brareFenInfo=$brareFenInfo, message=$message)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InteractionPreviewPedometerBean> {
            override fun createFromParcel(parcel: Parcel): InteractionPreviewPedometerBean {
                parcel.readInt()
                return InteractionPreviewPedometerBean()
            }

            override fun newArray(size: Int): Array<InteractionPreviewPedometerBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun obtainConfigBean(): PedometerWidgetInfo? {
        // Without message widget data, a page with permission and a non-empty widgetInfo string is
        // decoded from JSON; every other case gives PedometerWidgetInfo(1, null, null).
        return message?.widgetData ?: if (pedometerPageInfo?.hasPermission == true) {
            if (pedometerPageInfo?.widgetInfo.isNullOrEmpty()) {
                PedometerWidgetInfo(1, null, null)
            } else {
                pedometerPageInfo?.widgetInfo?.let {
                    Gson().fromJson(
                        it,
                        PedometerWidgetInfo::class.java
                    )
                }
            }
        } else {
            PedometerWidgetInfo(1, null, null)
        }
    }

    fun obtainStickInfos(): StickInfoBean? {
        // Returns null when there is no message, or for a non-local message whose stick is null.
        // For a local message, extraInfo is decoded as ScreenTimeStickInfoBean, and only its name
        // and percentX/percentY are copied.
        return if (message?.isLocationMessage == true) {
            pedometerPageInfo?.extraInfo
                ?.let {
                    Gson().fromJson(
                        it,
                        ScreenTimeStickInfoBean::class.java
                    )
                }
                ?.run {
                    StickInfoBean().also { bean ->
                        bean.stickName = stickName
                        bean.percentX = percentX
                        bean.percentY = percentY
                    }
                }
        } else {
            message?.stick?.run {
                StickInfoBean().also { bean ->
                    bean.stickName = stickName
                    bean.percentX = percentX
                    bean.percentY = percentY
                }
            }
        }
    }
}
