package app.photo.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Share state of each widget, one row per widgetId in widget_state.
 */
@Dao
interface ScreenTimeWidgetDao {

    @Query("SELECT shareState FROM widget_state WHERE widgetId = :widgetId")
    fun getStatusByWidgetId(widgetId: Int): Int?

    @Query("SELECT * FROM widget_state WHERE widgetId = :widgetId")
    fun getByWidgetId(widgetId: Int): WidgetState?

    @Query("SELECT * FROM widget_state")
    fun getAll(): List<WidgetState>

    // Also stores the row of a widget that has none yet.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateWidgetState(widgetState: WidgetState)

    @Query("UPDATE widget_state SET shareState = :status WHERE widgetId = :widgetId")
    fun updateStatus(widgetId: Int, status: Int)

    @Query("UPDATE widget_state SET isAdd = :flag WHERE widgetId = :widgetId")
    fun updateFlag(widgetId: Int, flag: Int)

    @Query("DELETE FROM widget_state WHERE widgetId = :widgetId")
    fun clearByWidgetId(widgetId: Int)
}
