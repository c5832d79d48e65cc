package news

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.branotra.NewsCategoryStore
import com.taltato.news_service.bean.NewsCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The category choice being edited on the settings screen: loaded from the category table when
 * the screen attaches, changed in memory, and written back by the screen when it pauses.
 */
class NewsCategoryViewModel : ViewModel() {
    private val state = MutableStateFlow<List<NewsCategory>>(emptyList())
    val categories: StateFlow<List<NewsCategory>> = state

    fun attach(activity: Activity) {
        val context = activity.applicationContext
        viewModelScope.launch {
            state.value = withContext(Dispatchers.IO) { NewsCategoryStore.getNewsCategories(context) }
        }
    }

    fun currentCategories(): List<NewsCategory> = state.value

    fun categoriesFlow(): Flow<List<NewsCategory>> = categories

    fun setCategorySelected(categoryId: Int, selected: Boolean) {
        state.value = state.value.map { if (it.categoryId == categoryId) it.copy(isSelected = selected) else it }
    }
}
