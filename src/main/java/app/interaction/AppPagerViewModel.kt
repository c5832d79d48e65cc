/*
 * Groups the ordered sticker list from StickerRepository into pages of nine for a pager, and
 * exposes a load state that subclasses write via uiState and observers read via uiStateFlow.
 */
package app.interaction

import android.content.Context
import androidx.lifecycle.ViewModel
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import telveria.StickerRepository

abstract class AppPagerViewModel : ViewModel() {
    val uiState = MutableStateFlow<LoadState>(LoadState.Normal)
    val uiStateFlow = uiState.asStateFlow()

    fun groupAppsIntoPages(context: Context): LinkedHashMap<Int, MutableList<String>> {
        val pageMap = LinkedHashMap<Int, MutableList<String>>()
        // A null list gives an empty map; index 10 goes to page 10 / 9 = 1.
        StickerRepository.getSortedStickers(context)?.forEachIndexed { index, item ->
            val page = index / APPS_PER_PAGE
            if (pageMap[page] == null) {
                pageMap[page] = mutableListOf()
            }
            pageMap[page]?.add(item)
        }
        return pageMap
    }

    companion object {
        const val APPS_PER_PAGE: Int = 9
    }

}
