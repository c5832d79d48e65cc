/*
 * Holds one screen-time interaction message and moves it between Android components as a
 * Parcelable. A message comes either from a history item through createFromHistory, or from the
 * current page state through createCurrentStateMessage, which marks it as a location message.
 * writeToParcel and ParcelCreator.createFromParcel form one contract: the same fields in the same
 * order, with a 0/1 marker before each of the two optional nested objects. isSameDisplay reduces
 * each message to a (config, sticker) pair before comparing. For location messages that pair is
 * decoded from the JSON strings in screenTimeInfo; otherwise it is built from the already parsed
 * widgetData and stick.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.bean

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
import com.taltato.hearthstone.screentime.bean.ScreenTimeConfigBean
import com.taltato.hearthstone.screentime.brarefen.interaction.entity.STInteractionHistoryPageItem
import telveria.StickerRepository
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Gson reads the annotated keys. screenTimeInfo and isLocationMessage have no SerializedName, so
 * Gson uses their Kotlin names. time is the only mutable field.
 */
@SuppressLint("SimpleDateFormat")
class InteractionMessageScreenTimeBean(
    @SerializedName("userAvatar")
    val userAvatar: UserAvatar?,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("userName")
    val userName: String,
    @SerializedName("desc")
    val desc: String,
    @SerializedName("time")
    var time: Long,
    @SerializedName("stick")
    val stick: ScreenTimeStickInfoBean?,
    @SerializedName("widgetData")
    val widgetData: ScreenTimeWidgetInfoBean?,
    val screenTimeInfo: ScreenTimePageInfo? = null,
    val isLocationMessage: Boolean = false,
) : InteractionMessageBaseBean(), Parcelable {

    /**
     * createFromParcel reads the fields back in exactly this order, so any added or reordered
     * field must change both methods together. widgetData and screenTimeInfo are not written with
     * writeParcelable. Each is written inline after an int marker: 0 means absent, 1 means
     * present.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(userAvatar, flags)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(desc)
        dest.writeLong(time)
        dest.writeParcelable(stick, flags)
        if (widgetData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            widgetData.writeToParcel(dest, flags)
        }
        if (screenTimeInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            screenTimeInfo.writeToParcel(dest, flags)
        }
        // The reader treats any nonzero int as true.
        dest.writeInt(if (isLocationMessage) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Each half of the pair counts as equal when both sides are null. When this side's half is
     * null and the other's is not, the safe call gives null, so the half is unequal. In every
     * other case isSameData decides. Both the config half and the sticker half must match.
     */
    fun isSameDisplay(messageBean: InteractionMessageScreenTimeBean): Boolean {
        val (bean1, stickInfo1) = extractConfigAndStick()
        val (bean2, stickInfo2) = messageBean.extractConfigAndStick()
        val isSameConfig = if (bean1 == null && bean2 == null) {
            true
        } else {
            bean1?.isSameData(bean2) == true
        }
        val isSameSticker = if (stickInfo1 == null && stickInfo2 == null) {
            true
        } else {
            stickInfo1?.isSameData(stickInfo2) == true
        }
        return isSameConfig && isSameSticker
    }

    /**
     * A location message ignores widgetData and stick and re-decodes from screenTimeInfo. A null
     * or empty JSON string gives a null half, as does Gson returning null. A non-location message
     * converts widgetData and stick directly.
     */
    private fun extractConfigAndStick(): Pair<ScreenTimeConfigBean?, StickInfoBean?> {
        return if (isLocationMessage) {
            // Location message.
            val jsonWidget = screenTimeInfo?.widgetInfo
            val jsonStick = screenTimeInfo?.extraInfo
            // The empty check keeps blank strings from reaching Gson, so a blank widgetInfo simply
            // yields a null config.
            val widgetConfig = jsonWidget?.takeIf { it.isNotEmpty() }?.let { jsonWidgetInfo ->
                val widgetInfo =
                    Gson().fromJson(
                        jsonWidgetInfo,
                        ScreenTimeWidgetInfoBean::class.java
                    )
                widgetInfo?.let {
                    ScreenTimeConfigBean(
                        it.useTime,
                        it.limitTime.toInt(),
                        it.hasPermission
                    )
                }
            }
            val stickInfo = jsonStick?.takeIf { it.isNotEmpty() }?.let { jsonStickInfo ->
                val info =
                    Gson().fromJson(jsonStickInfo, ScreenTimeStickInfoBean::class.java)
                info?.let {
                    // A fresh StickInfoBean is built on each call. Only stickName, percentX and
                    // percentY are copied across.
                    StickInfoBean().apply {
                        stickName = it.stickName
                        percentX = it.percentX
                        percentY = it.percentY
                    }
                }
            }
            Pair(widgetConfig, stickInfo)
        } else {
            Pair(
                widgetData?.let {
                    ScreenTimeConfigBean(
                        it.useTime,
                        it.limitTime.toInt(),
                        it.hasPermission
                    )
                },
                stick?.let {
                    StickInfoBean().apply {
                        stickName = it.stickName
                        percentX = it.percentX
                        percentY = it.percentY
                    }
                }
            )
        }
    }

    /**
     * Reads only widgetData, never screenTimeInfo. A message without widgetData is always treated
     * as not visible.
     */
    val isWidgetVisible: Boolean
        get() {
            return widgetData?.hasPermission ?: false
        }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, the name Android's Parcelable lookup
         * expects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionMessageScreenTimeBean> = ParcelCreator()

        fun createFromHistory(
            context: Context,
            info: AccountInfo?,
            widgetCreator: String,
            item: STInteractionHistoryPageItem
        ): InteractionMessageScreenTimeBean {
            // When the item's author is the signed-in account, name and avatar come from info.
            // Otherwise they come from StickerRepository. A null info never matches, so it always
            // triggers the lookup. A missing name becomes "".
            val (userName, userAvatar) = if (info?.accountId == item.userId) {
                Pair(info?.name ?: "", info?.avatar)
            } else {
                val userInfo =
                    StickerRepository.getUserInfo(
                        context,
                        userId = item.userId,
                        context.packageName
                    )
                Pair(userInfo?.name ?: "", userInfo?.avatar)
            }
            return InteractionMessageScreenTimeBean(
                userAvatar,
                item.userId,
                userName,
                desc = InteractionMessageBaseBean.buildMessageText(
                    context,
                    accountId = info?.accountId ?: "",
                    messageOwnerId = item.userId,
                    widgetCreatorId = widgetCreator,
                ),
                time = parseCreateTime(item.createTime),
                stick = item.postSticker?.extraInfo?.let {
                    ScreenTimeStickInfoBean.parse(it)
                },
                widgetData = item.widgetInfo?.let {
                    ScreenTimeWidgetInfoBean.parse(it)
                },
            )
        }

        /**
         * Builds the user's own current-state message with isLocationMessage true and time 0.
         * pageInfo is kept whole as screenTimeInfo, because isSameDisplay later decodes its JSON
         * strings again.
         */
        fun createCurrentStateMessage(
            context: Context,
            info: AccountInfo?,
            pageInfo: ScreenTimePageInfo?
        ): InteractionMessageScreenTimeBean {
            // Skips a null or empty extraInfo, so parse only ever receives a non-empty string. The
            // same applies to widgetInfo below.
            val stickData = pageInfo?.run {
                extraInfo?.takeIf { it.isNotEmpty() }?.let {
                    ScreenTimeStickInfoBean.parse(it)
                }
            }
            val widgetData = pageInfo?.run {
                widgetInfo?.takeIf { it.isNotEmpty() }?.let {
                    ScreenTimeWidgetInfoBean.parse(it)
                }
            }
            return InteractionMessageScreenTimeBean(
                info?.avatar,
                info?.accountId ?: "",
                userName = info?.name ?: "",
                desc = context.getString(R.string.share_your_current_state),
                time = 0L,
                stick = stickData,
                widgetData = widgetData,
                screenTimeInfo = pageInfo,
                isLocationMessage = true,
            )
        }

        /**
         * A new formatter is created on every call, so no formatter instance is shared between
         * callers. The parsed milliseconds get the DateUtils offset added. Any exception during
         * parsing makes the result 0; for example, "bad" returns 0L.
         */
        fun parseCreateTime(data: String): Long {
            val offsetTimeToZero = DateUtils.obtainOffsetTimeToZone()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return kotlin.runCatching {
                val parseTimeToZero = sdf.parse(data)?.time ?: 0L
                parseTimeToZero + offsetTimeToZero
            }.getOrNull() ?: 0L
        }
    }

    private class ParcelCreator : Parcelable.Creator<InteractionMessageScreenTimeBean> {

        /**
         * userId, userName and desc are forced non-null with !!, so a parcel carrying null in any
         * of them throws here.
         */
        override fun createFromParcel(parcel: Parcel): InteractionMessageScreenTimeBean {
            val userAvatar =
                parcel.readParcelable(InteractionMessageScreenTimeBean::class.java.classLoader)
                        as UserAvatar?
            val userId = parcel.readString()!!
            val userName = parcel.readString()!!
            val desc = parcel.readString()!!
            val time = parcel.readLong()
            val stick =
                parcel.readParcelable(InteractionMessageScreenTimeBean::class.java.classLoader)
                        as ScreenTimeStickInfoBean?
            val widgetData = if (parcel.readInt() == 0) {
                null
            } else {
                ScreenTimeWidgetInfoBean.CREATOR.createFromParcel(parcel)
            }
            val pageInfo = if (parcel.readInt() == 0) {
                null
            } else {
                ScreenTimePageInfo.CREATOR.createFromParcel(parcel)
            }
            val locationMessage = parcel.readInt() != 0
            return InteractionMessageScreenTimeBean(
                userAvatar = userAvatar,
                userId = userId,
                userName = userName,
                desc = desc,
                time = time,
                stick = stick,
                widgetData = widgetData,
                screenTimeInfo = pageInfo,
                isLocationMessage = locationMessage,
            )
        }

        override fun newArray(size: Int): Array<InteractionMessageScreenTimeBean?> {
            return arrayOfNulls(size)
        }

    }
}
