/*
 * Room access to the news category rows: a flow for observers, a blocking read, a selection toggle
 * and replacing inserts.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltato.news_service.bean.NewsCategory
import kotlinx.coroutines.flow.Flow

/**
 * The news categories (table category) of NewsDatabase.
 */
@Dao
interface PodcastDao {

    /**
     * Emits the full list again after each write to the category table.
     */
    @Query("SELECT * FROM category")
    fun getCategoriesFlow(): Flow<List<NewsCategory>>

    @Query("SELECT * FROM category")
    fun getAllCategories(): List<NewsCategory>

    /**
     * Changes nothing when no row has the categoryId.
     */
    @Query("UPDATE category SET isSelected = :isSelected WHERE categoryId = :categoryId")
    fun updateCategorySelected(categoryId: Int, isSelected: Boolean)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(category: NewsCategory)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(categories: List<NewsCategory>)
}
