/*
 * Defines the Room database for the pedometer tables and keeps one shared instance of it.
 * getInstance and getDatabase build it once from the application context and register the version
 * 1 to 2 migration, and callers then take DAOs from the abstract accessors. That migration has
 * copyRowsToTemp copy the old rows into a new table with a day string while summing steps per day,
 * then swaps the tables, deletes the extra rows for each day and writes the sums back.
 */
package com.taltato.hearthstone.pedometer.db

import android.content.Context
import android.database.Cursor
import android.icu.text.SimpleDateFormat
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.pedometer.data.PedometerDao
import app.pedometer.data.SharePedometerDao
import app.pedometer.data.BrareFenStateDao
import app.pedometer.data.StepTimestampDao
import app.pedometer.data.StepsDao
import java.util.Date

/**
 * Raising version needs a matching Migration added in buildDatabase, or Room cannot open a file
 * made by an older version.
 */
@Database(
    entities = [
        PedometerInfo::class,
        StepTimestampInfo::class,
        SharePedometerInfo::class,
        StepsInfo::class,
    ],
    version = 2,
)
abstract class PedometerDatabase : RoomDatabase() {

    abstract fun pedometerDao(): PedometerDao

    abstract fun sharePedometerDao(): SharePedometerDao

    abstract fun stepTimestampDao(): StepTimestampDao

    abstract fun stepsDao(): StepsDao

    abstract fun brareFenStateDao(): BrareFenStateDao

    /**
     * Returns the same DAO as pedometerDao(), not the one from stepsDao().
     */
    val stepsDao: PedometerDao get() = pedometerDao()

    companion object {

        // @Volatile lets other threads see the value written in getDatabase on their first check,
        // which takes no lock.
        @Volatile
        private var INSTANCE: PedometerDatabase? = null

        // Rebuilds the pedometer table with a format_date column and merges rows of the same day
        private val migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // mapMerge maps each yyyy-MM-dd day to its summed steps, and deleteIds holds the
                // id of every row after the first one read for that day.
                val mapMerge = mutableMapOf<String, Int>()
                val deleteIds = mutableListOf<Int>()
                db.execSQL(
                    "CREATE TABLE TEMP_pedometer (_id INTEGER primary key autoincrement, " +
                            "steps INTEGER NOT NULL, target INTEGER NOT NULL, date INTEGER NOT NULL, " +
                            "format_date TEXT, play_complete INTEGER NOT NULL)"
                )
                val target = copyRowsToTemp(db, mapMerge, deleteIds)
                db.execSQL("DROP TABLE pedometer")
                db.execSQL("ALTER TABLE TEMP_pedometer RENAME TO pedometer")
                if (deleteIds.isNotEmpty()) {
                    // Running this after the rename leaves one row per day, the first one in
                    // cursor order, so each UPDATE below matches a single row.
                    db.execSQL("DELETE FROM pedometer WHERE _id IN (${deleteIds.joinToString()})")
                }

                for (entry in mapMerge) {
                    val formatTime = entry.key
                    val steps = entry.value
                    // Example: rows 1 and 2 on the same day with 3000 and 4500 steps and a target
                    // of 6000 leave row 1 with 7500 steps and play_complete 1.
                    val sql =
                        "UPDATE pedometer SET steps = $steps, play_complete = ${if (steps >= target) 1 else 0} WHERE format_date = '$formatTime'"
                    db.execSQL(sql)
                }
            }
        }

        // Copies every row into TEMP_pedometer, sums steps per day and returns the first non-zero target
        private fun copyRowsToTemp(
            db: SupportSQLiteDatabase,
            mapMerge: MutableMap<String, Int>,
            deleteIds: MutableList<Int>,
        ): Int {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            var target = 0
            var cursor: Cursor? = null
            try {
                cursor = db.query("SELECT * FROM pedometer")
                while (!cursor.isClosed && cursor.moveToNext()) {
                    // Column 0 is read as _id, so the old table must have _id as its first column.
                    val id = cursor.getInt(0)
                    val steps = cursor.getInt(cursor.getColumnIndex("steps"))
                    val mTarget = cursor.getInt(cursor.getColumnIndex("target"))
                    val date = cursor.getLong(cursor.getColumnIndex("date"))
                    val playComplete = cursor.getInt(cursor.getColumnIndex("play_complete"))
                    // The day string comes from the device's default time zone, so rows group by
                    // local calendar day.
                    val formatTime = simpleDateFormat.format(Date(date))
                    if (target == 0) {
                        target = mTarget
                    }
                    if (!mapMerge.containsKey(formatTime)) {
                        mapMerge[formatTime] = steps
                    } else {
                        mapMerge[formatTime] = mapMerge[formatTime]!! + steps
                        deleteIds.add(id)
                    }
                    // Each row keeps its old _id, so the ids gathered in deleteIds still match
                    // rows after the copy.
                    db.execSQL("INSERT INTO TEMP_pedometer (_id, steps, target, date, format_date, play_complete) VALUES ($id, $steps, $mTarget, $date, '$formatTime', $playComplete)")
                }
            } finally {
                cursor?.close()
            }
            return target
        }

        private fun buildDatabase(context: Context): PedometerDatabase {

            // Using the application context keeps no Activity alive, and allowMainThreadQueries
            // lets DAO calls run on the main thread.
            return Room.databaseBuilder(
                context.applicationContext,
                PedometerDatabase::class.java,
                "PedometerDb"
            )
                .allowMainThreadQueries()
                .addMigrations(migration)
                .build()
        }

        fun getInstance(context: Context): PedometerDatabase = getDatabase(context)

        fun getDatabase(context: Context): PedometerDatabase {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }
    }
}
