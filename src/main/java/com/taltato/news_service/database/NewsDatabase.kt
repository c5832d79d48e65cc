/*
 * Builds one Room database named NewsReporter.db per process and exposes its PodcastDao.
 * getInstance uses double-checked locking on the volatile INSTANCE. The unlocked read skips the
 * lock once the database is built, and the second read inside synchronized stops two racing
 * threads from each building one.
 */
package com.taltato.news_service.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import dao.PodcastDao

abstract class NewsDatabase : RoomDatabase() {
    abstract fun podcastDao(): PodcastDao

    companion object {
        @Volatile
        private var INSTANCE: NewsDatabase? = null

        fun getInstance(context: Context): NewsDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * On any schema version change, up or down, Room drops and recreates the tables, so stored
         * data is discarded rather than migrated.
         */
        private fun buildDatabase(context: Context): NewsDatabase {
            return Room.databaseBuilder(
                context,
                NewsDatabase::class.java,
                "NewsReporter.db",
            )
                .addCallback(object : RoomDatabase.Callback() {
                    // Nothing to do when the database is first created
                    override fun onCreate(db: SupportSQLiteDatabase) {
                    }
                })
                .fallbackToDestructiveMigration()
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
        }
    }
}
