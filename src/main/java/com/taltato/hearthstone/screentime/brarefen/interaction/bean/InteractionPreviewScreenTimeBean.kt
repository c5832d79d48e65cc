/*
 * Preview-side holder for a screen-time interaction. The host sets pageInfo, brareFenInfo and
 * messageBean, and the two obtain methods derive the sticker and widget config to display from
 * them. Both methods start from messageBean's data and fall back on pageInfo's raw JSON, but they
 * choose between the two by different rules.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.taltato.cardservice.BrareFenInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean

/**
 * PreviewBean for the screen time share widget interaction.
 */
class InteractionPreviewScreenTimeBean : InteractionPreviewBaseBean() {
    var pageInfo: ScreenTimePageInfo? = null
    var brareFenInfo: BrareFenInfo? = null
    var messageBean: InteractionMessageScreenTimeBean? = null

    /**
     * Only a placeholder 1 is written. pageInfo, brareFenInfo and messageBean are not carried,
     * so a copy rebuilt from a parcel has all three null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int = 0

    /**
     * For a location message, the sticker comes only from pageInfo.extraInfo. If that is null,
     * empty or unparsable, the result is null, with no fallback to messageBean.stick. Any other
     * message copies messageBean.stick, or returns null when it is absent.
     */
    fun obtainStickInfos(): StickInfoBean? {
        if (messageBean?.isLocationMessage == true) {
            val jsonStickInfo = pageInfo?.extraInfo
            return jsonStickInfo?.takeIf { it.isNotEmpty() }?.let { jsonInfo ->
                val info =
                    Gson().fromJson(jsonInfo, ScreenTimeStickInfoBean::class.java)
                info?.let {
                    StickInfoBean().apply {
                        stickName = it.stickName
                        percentX = it.percentX
                        percentY = it.percentY
                    }
                }
            }
        }
        return messageBean?.stick?.let {
            StickInfoBean().apply {
                stickName = it.stickName
                percentX = it.percentX
                percentY = it.percentY
            }
        }
    }

    /**
     * Unlike obtainStickInfos, this ignores isLocationMessage: the message's widgetData wins
     * whenever it exists. Fallback cases: pageInfo null or hasPermission not true gives (0, 0,
     * false); permission without widgetInfo JSON gives (0, 0, true); otherwise the result is the
     * parsed JSON, or null when Gson returns null.
     */
    fun obtainWidgetConfig(): ScreenTimeConfigBean? {
        val messageWidgetData = messageBean?.widgetData
        val messageConfig = messageWidgetData?.run {
            ScreenTimeConfigBean(useTime, limitTime.toInt(), hasPermission)
        }
        return messageConfig
            ?: kotlin.run {
                val originPageInfo = pageInfo
                if (originPageInfo?.hasPermission != true) { // No configuration.
                    ScreenTimeConfigBean(0, 0, false)
                } else {
                    val jsonInfo = originPageInfo.widgetInfo
                    if (jsonInfo.isNullOrEmpty()) {
                        ScreenTimeConfigBean(0, 0, true)
                    } else {
                        val widgetInfo =
                            Gson().fromJson(jsonInfo, ScreenTimeWidgetInfoBean::class.java)
                        widgetInfo?.let { screenTimeWidgetInfoBean ->
                            ScreenTimeConfigBean(
                                screenTimeWidgetInfoBean.useTime,
                                screenTimeWidgetInfoBean.limitTime.toInt(),
                                screenTimeWidgetInfoBean.hasPermission
                            )
                        }
                    }
                }
            }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionPreviewScreenTimeBean> = ParcelCreator()
    }

    private class ParcelCreator : Parcelable.Creator<InteractionPreviewScreenTimeBean> {

        /**
         * The placeholder int is consumed so the parcel position stays aligned. The rebuilt bean
         * is always empty.
         */
        override fun createFromParcel(parcel: Parcel): InteractionPreviewScreenTimeBean {
            parcel.readInt()
            return InteractionPreviewScreenTimeBean()
        }

        override fun newArray(size: Int): Array<InteractionPreviewScreenTimeBean?> {
            return arrayOfNulls(size)
        }
    }
}
