package app.sharehistory

import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean

/**
 * The history screen as its message list sees it: told when the user picks a message.
 */
interface ShareHistoryView {
    fun onMessageUpdate(messageIndex: Int, messageBean: InteractionMessageBaseBean)
}
