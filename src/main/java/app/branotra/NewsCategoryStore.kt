/*
 * Stores the news category list in NewsDatabase, seeding it from NewsCategoryEnum whenever it is
 * empty, and a terms-agreement Boolean in widgetsDataStore. Category calls run blocking database
 * work, while the terms calls suspend and reach the store through the application context.
 */
package app.branotra

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.taltato.hearthstone.common.widgetsDataStore
import com.taltato.news_service.bean.NewsCategory
import com.taltato.news_service.database.NewsDatabase
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import newscategory.NewsCategoryEnum

object NewsCategoryStore {
    /**
     * A getter builds a new key on each access; DataStore keys match by name, so each one reads
     * the same entry.
     */
    private val termsAgreeKey
        get() = booleanPreferencesKey("terms_agree")

    /**
     * With stored rows, returns them; with none, inserts one category per enum entry, third
     * argument false, one insert at a time, and returns the built list.
     */
    fun getNewsCategories(context: Context): List<NewsCategory> {
        val categories = NewsDatabase.getInstance(context).podcastDao().getAllCategories()
        if (categories.isEmpty()) {
            val defaultCategories = NewsCategoryEnum.entries.toList().map { category ->
                NewsCategory(
                    category.categoryId, category.name, false
                )
            }
            defaultCategories.forEach {
                NewsDatabase.getInstance(
                    context
                ).podcastDao().insert(it)
            }
            return defaultCategories
        }
        return categories
    }

    /**
     * Reads the terms agreement flag; an I/O error while reading counts as empty preferences.
     */
    suspend fun isTermsAgreed(context: Context): Boolean {
        // A missing key yields null, which the comparison with true turns into false.
        return context.applicationContext.widgetsDataStore.data.catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }.map { prefs ->
            prefs[termsAgreeKey]
        }.first() == true
    }

    suspend fun setTermsAgreed(context: Context, agreed: Boolean) {
        context.applicationContext.widgetsDataStore.edit { prefs ->
            prefs[termsAgreeKey] = agreed
        }
    }

    /**
     * Seeds the same enum entries but with third argument true, in one insertAll, and returns
     * nothing.
     */
    fun initNewsCategories(context: Context) {
        val categories = NewsDatabase.getInstance(context).podcastDao().getAllCategories()
        if (categories.isEmpty()) {
            val defaultCategories = NewsCategoryEnum.entries.toList().map { category ->
                NewsCategory(
                    category.categoryId, category.name, true
                )
            }

            NewsDatabase.getInstance(
                context
            ).podcastDao().insertAll(defaultCategories)
        }
    }
}
