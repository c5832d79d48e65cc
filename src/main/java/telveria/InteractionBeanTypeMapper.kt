/*
 * Maps interaction beans to integer view types. Any bean without a mapping gets -1.
 */
package telveria

import com.taltato.hearthstone.base.brarefen.interaction.bean.HistoryLoadMoreBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionMessageBaseBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean

class InteractionBeanTypeMapper {
    /**
     * Returns -1 for every preview bean.
     */
    fun getPreviewViewType(bean: InteractionPreviewBaseBean): Int = -1

    /**
     * Only HistoryLoadMoreBean gets a real type. Every other message bean gets -1.
     */
    fun getMessageViewType(bean: InteractionMessageBaseBean): Int {
        return when (bean) {
            // view type of the history load-more item
            is HistoryLoadMoreBean -> 101
            else -> -1
        }
    }
}
