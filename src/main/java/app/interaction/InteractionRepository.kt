package app.interaction

import android.content.Context
import android.os.Bundle
import com.taltato.hearthstone.base.brarefen.interaction.bean.InterActionBean
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionPreviewBaseBean
import kotlinx.coroutines.flow.Flow

/**
 * What each card type supplies to the interaction history: its cached and server pages, and how a
 * page becomes an InterActionBean.
 */
interface InteractionRepository {
    /** The page stored for the widget, if any. */
    suspend fun requestHistoryDateInfoFromCache(context: Context, widgetId: Int): Flow<InteractionHistoryPageBaseInfo<*>?>

    /** Page pageNo of the history from the server. */
    suspend fun loadHistoryPage(context: Context, bundle: Bundle, pageNo: Int, pageSize: Int): Flow<InteractionHistoryPageBaseInfo<*>?>

    /** The bean shown for the cached page. */
    suspend fun loadHistoryBean(context: Context, bundle: Bundle, pageInfo: InteractionHistoryPageBaseInfo<*>?): InterActionBean

    /** The bean shown for the first server page. */
    suspend fun loadInteractionBean(context: Context, bundle: Bundle, pageInfo: InteractionHistoryPageBaseInfo<*>?): InterActionBean

    /** The messages and new previews of a further page, given the previews already shown. */
    fun mergeHistoryPage(
        result: InteractionHistoryPageBaseInfo<*>?,
        context: Context,
        bundle: Bundle,
        oldPreviewList: List<InteractionPreviewBaseBean>?
    ): InterActionBean
}
