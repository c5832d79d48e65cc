/*
 * Base for interaction message entries, holding a selection flag with a one-int parcel form, plus
 * a shared helper that builds a message's description line. buildMessageText picks one of three
 * string resources by comparing the current account with the message owner and the widget creator.
 * Only when the viewer owns the message but not the widget does it look up the creator through
 * StickerRepository and shorten the name with abbreviateNick.
 */
package com.taltato.hearthstone.base.brarefen.interaction.bean

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.R
import telveria.StickerRepository

// 互动条目的父类
open class InteractionMessageBaseBean() : Parcelable {

    // 选中
    @SerializedName("isSelect") var isSelect = false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * isSelect is not written, so a copy read from a parcel comes back unselected.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class MessageCreator : Parcelable.Creator<InteractionMessageBaseBean> {
        override fun newArray(size: Int): Array<out InteractionMessageBaseBean?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): InteractionMessageBaseBean {
            source.readInt()
            return InteractionMessageBaseBean()
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionMessageBaseBean> = MessageCreator()
        private const val ELLIPSIS_LENGTH = 3
        private const val NICK_MAX = 8

        private fun abbreviateNick(nick: String): String {
            // Splits on single spaces and keeps the first word, which is returned only when the
            // whole nick fits in NICK_MAX.
            val firstNick: String = nick.split(" ").get(0)
            // For example, "Ann Lee" (7 characters) returns "Ann", and a nick of exactly 8
            // characters still returns its first word.
            if (nick.length <= NICK_MAX) {
                return firstNick
            }
            // Longer nicks keep two leading and two trailing characters: "Christopher" (11)
            // becomes "Ch...er".
            val firstPart = nick.substring(0, 2)
            val lastPart = nick.substring(nick.length - 2)
            return "$firstPart...$lastPart"
        }

        // 互动消息的描述文本
        fun buildMessageText(
            context: Context,
            accountId: String,
            messageOwnerId: String,
            widgetCreatorId: String // 桌面创建者
        ): String {
            // The owner check comes first, so a message from someone else uses the reaction text
            // whoever created the widget.
            return if (accountId == messageOwnerId) { // 与自己的 Message
                if (accountId == widgetCreatorId) {
                    val base = context.resources.getString(R.string.share_interaction_interacted_with_their_owner_widget)
                    String.format(base)
                } else {
                    val packageName = context.packageName
                    // If the user is not found, the empty fallback name passes through
                    // abbreviateNick unchanged as "".
                    val widgetCreator = StickerRepository.getUserInfo(context, widgetCreatorId, packageName)
                    val base = context.resources.getString(R.string.share_interaction_interacted_with_other_people_widget)
                    String.format(base, abbreviateNick(widgetCreator?.name ?: ""))
                }
            } else { // 与别人的 Message
                val base = context.resources.getString(R.string.share_interaction_send_a_reaction)
                String.format(base)
            }
        }
    }
}
