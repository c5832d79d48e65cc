/*
 * A Room database with a single entity table, at schema version 2, built lazily as one shared
 * instance per process. The migration from version 1 adds the recurring column. The builder also
 * permits queries on the main thread, and when Room finds no migration path between versions it
 * drops and recreates the tables.
 */
package com.taltato.hearthstone.countdown.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.bean.CountdownRecurring
import dao.CountdownDao

@Database(
    entities = [CountdownData::class],
    version = 2,
    exportSchema = false,
)
abstract class CountdownDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var INSTANCE: CountdownDatabase? = null

        /**
         * Existing rows get the Never value as their default, so the NOT NULL column stays valid
         * for data written under version 1.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE countdown ADD COLUMN recurring INTEGER NOT NULL DEFAULT ${CountdownRecurring.Never.value}"
                )
            }
        }

        fun getDatabase(context: Context): CountdownDatabase {
            // Double-checked locking, with INSTANCE marked @Volatile: the second null check inside
            // the lock stops two threads that both saw null from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): CountdownDatabase {
            // Only the application context is kept, so the shared instance never holds on to a
            // short-lived context passed in by a caller.
            return Room.databaseBuilder(
                context.applicationContext,
                CountdownDatabase::class.java,
                "Countdown"
            ).addCallback(OnCreateCallback())
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        private class OnCreateCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {}
        }
    }

    abstract fun countdownDao(): CountdownDao
}
