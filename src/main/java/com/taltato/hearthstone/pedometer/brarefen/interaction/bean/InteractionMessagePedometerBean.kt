/*
 * Holds one pedometer interaction message (user, text, time, sticker and widget data) and carries
 * it through Gson and Android parcels. Messages come from a server history item via
 * createByPDHistoryPageItem or from local preview data via createLocalMessageByPreviewBean, which
 * sets isLocationMessage. That flag decides where widget and sticker data are read from: JSON
 * strings inside pedometerPageInfo for local messages, otherwise the widgetData and stick fields.
 * isSameMessage compares two messages only on that derived data, not on user or time.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.cardservice.UserAvatar
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.photo.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import telveria.StickerRepository

/**
 * The first seven properties map to fixed JSON keys through SerializedName. pedometerPageInfo and
 * isLocationMessage stay null and false unless the local factory or a parcel sets them.
 */
class InteractionMessagePedometerBean constructor(@field:SerializedName("userAvatar") val userAvatar: UserAvatar?,
                                                  @field:SerializedName("userId") val userId: String,
                                                  @field:SerializedName("userName") val userName: String,
                                                  @field:SerializedName("desc") val desc: String,
                                                  @field:SerializedName("time") var time: Long,
                                                  @field:SerializedName("stick") val stick: PedometerStickInfoBean?,
                                                  @field:SerializedName("widgetData") val widgetData: PedometerWidgetInfo?,
                                                  val pedometerPageInfo: PedometerPageInfo? = null,
                                                  var isLocationMessage: Boolean = false) : InteractionMessageBaseBean() {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in CREATOR.createFromParcel exactly; changing one
     * without the other shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(userAvatar, flags)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(desc)
        dest.writeLong(time)
        dest.writeParcelable(stick, flags)
        // Each nullable object gets a 0/1 marker first so the reader knows whether to call that
        // type's CREATOR; after a 0 nothing follows.
        if (widgetData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            widgetData.writeToParcel(dest, flags)
        }
        if (pedometerPageInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            pedometerPageInfo.writeToParcel(dest, flags)
        }
        dest.writeInt(if (isLocationMessage) 1 else 0)
    }

    /**
     * PDWidget是否还能显示
     *
     */
    fun isPDMessageHasPermission(): Boolean {
        // A message without widget data counts as having no permission.
        return widgetData?.hasPermission() ?: false
    }

    /**
     * Gives both message kinds the same result shape. Local messages decode config and sticker
     * from pedometerPageInfo's JSON strings, skipping null or empty ones. Other messages rebuild a
     * PedometerWidgetInfo from only pageState, stepsInfo and monthStepsList of widgetData. The
     * sticker always becomes a StickInfoBean holding just the name and percentX/percentY.
     */
    private fun obtainPedometerDataAndStickerInfo(): Pair<PedometerWidgetInfo?, StickInfoBean?> {
        if (isLocationMessage) {
            val configBean = pedometerPageInfo?.widgetInfo?.takeIf { it.isNotEmpty() }?.let {
                Gson().fromJson(it, PedometerWidgetInfo::class.java)
            }
            val stickerBean = pedometerPageInfo?.extraInfo?.takeIf { it.isNotEmpty() }?.let {
                Gson().fromJson(
                    it,
                    PedometerStickInfoBean::class.java
                )
            }?.run {
                StickInfoBean().also { bean ->
                    bean.stickName = stickName
                    bean.percentX = percentX
                    bean.percentY = percentY
                }
            }
            return configBean to stickerBean
        }
        val config = widgetData?.run { PedometerWidgetInfo(pageState, stepsInfo, monthStepsList) }
        val sticker = stick?.run {
            StickInfoBean().also { bean ->
                bean.stickName = stickName
                bean.percentX = percentX
                bean.percentY = percentY
            }
        }
        return config to sticker
    }

    /**
     * On each side two nulls count as equal, and a null source against a non-null target counts as
     * unequal; otherwise the source's isSameData decides. Config and sticker must both match.
     */
    fun isSameMessage(messageBean: InteractionMessagePedometerBean): Boolean {
        val source = obtainPedometerDataAndStickerInfo()
        val target = messageBean.obtainPedometerDataAndStickerInfo()

        val isSameConfig = if (source.first == null && target.first == null) {
            true
        } else {
            source.first?.isSameData(target.first) ?: false
        }

        val isSameSticker = if (source.second == null && target.second == null) {
            true
        } else {
            source.second?.isSameData(target.second) ?: false
        }
        return isSameConfig && isSameSticker
    }

    override fun toString(): String {
        return "InteractionMessagePedometerBean(userAvatar=$userAvatar, userId='$userId', userName='$userName', desc='$desc', time=$time, stick=$stick, widgetData=$widgetData, pedometerPageInfo=$pedometerPageInfo, isLocationMessage=$isLocationMessage)"
    }

    companion object {
        /**
         * Time is 0 and isLocationMessage is true. A missing account leaves userId and userName
         * empty and the avatar null. Sticker and config are decoded only from non-empty strings.
         */
        fun createLocalMessageByPreviewBean(
            context: Context,
            accountInfo: AccountInfo?,
            pedometerPageInfo: PedometerPageInfo?
        ): InteractionMessagePedometerBean {
            val sticker = pedometerPageInfo?.extraInfo?.takeIf { it.isNotEmpty() }
                ?.let { PedometerStickInfoBean.fromJson(it) }
            val config = pedometerPageInfo?.widgetInfo?.takeIf { it.isNotEmpty() }
                ?.let { PedometerWidgetInfo.fromJson(it) }

            return InteractionMessagePedometerBean(
                accountInfo?.avatar,
                accountInfo?.accountId ?: "",
                accountInfo?.name ?: "",
                context.getString(
                    R.string.share_your_current_state
                ),
                0,
                sticker,
                config,
                pedometerPageInfo,
                true
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<InteractionMessagePedometerBean> {
            // Reads in the order writeToParcel wrote; the !! on the three strings relies on the
            // writer having stored non-null values.
            override fun createFromParcel(source: Parcel): InteractionMessagePedometerBean {
                return InteractionMessagePedometerBean(
                    source.readParcelable(InteractionMessagePedometerBean::class.java.classLoader),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readLong(),
                    source.readParcelable(InteractionMessagePedometerBean::class.java.classLoader),
                    if (source.readInt() == 0) null else PedometerWidgetInfo.CREATOR.createFromParcel(
                        source
                    ),
                    if (source.readInt() == 0) null else PedometerPageInfo.CREATOR.createFromParcel(
                        source
                    ),
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<InteractionMessagePedometerBean?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * If the item belongs to the signed-in account, name and avatar come from accountInfo;
         * otherwise they come from StickerRepository, with an empty name when that lookup returns
         * nothing. The last two constructor defaults stay, so the message is read from widgetData
         * and stick.
         */
        fun createByPDHistoryPageItem(context: Context, accountInfo: AccountInfo?, widgetCreator: String, item: PedometerInteractionHistoryPageItem): InteractionMessagePedometerBean {
            val (userName, userAvatar) = if (accountInfo?.accountId == item.userId) {
                (accountInfo?.name ?: "") to accountInfo?.avatar
            } else {
                val userInfo = StickerRepository.getUserInfo(context, item.userId, context.packageName)
                (userInfo?.name ?: "") to userInfo?.avatar
            }
            return InteractionMessagePedometerBean(
                userAvatar,
                item.userId,
                userName,
                InteractionMessageBaseBean.buildMessageText(context, accountInfo?.accountId ?: "", item.userId, widgetCreator),
                obtainTime(item.createTime),
                item.postSticker?.extraInfo?.let { PedometerStickInfoBean.fromJson(it) },
                item.widgetInfo?.let { PedometerWidgetInfo.fromJson(it) }
            )
        }

        @SuppressLint("SimpleDateFormat")
        fun obtainTime(data: String): Long {
            val offset = DateUtils.obtainOffsetTimeToZone()
            val format =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val time = runCatching {
                (format.parse(data)?.time ?: 0L) + offset
            }.getOrDefault(0L)
            return time
        }
    }
}
