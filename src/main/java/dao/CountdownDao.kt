/*
 * Room access to the countdown rows, keyed by widget id, with one query observed as a flow.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.taltato.hearthstone.countdown.bean.CountdownData
import kotlinx.coroutines.flow.Flow

/**
 * The countdowns (table countdown) of CountdownDatabase, one row per widget, looked up by widget id.
 */
@Dao
interface CountdownDao {

    @Query("SELECT * FROM countdown")
    fun getAll(): List<CountdownData>

    /**
     * Emits null while no row has this widget id, and emits again after writes to the table.
     */
    @Query("SELECT * FROM countdown WHERE widgetId = :widgetId LIMIT 1")
    fun getById(widgetId: Int): Flow<CountdownData?>

    /**
     * A row that conflicts on a key is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(countdown: CountdownData)

    @Update
    fun update(countdown: CountdownData)

    @Query("DELETE FROM countdown WHERE widgetId = :widgetId")
    fun delete(widgetId: Int)
}
