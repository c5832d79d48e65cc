/*
 * Keeps one Room database per process, in the file ShareScreenTime, which provides the sticker and
 * screen-time widget DAOs.
 */
package com.taltato.hearthstone.screentime.brarefen.repository.datastore

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.photo.db.ScreenTimeWidgetDao
import app.sticker2.StickerDao

/** The screen-time share database: st_record and widget_state (ShareSTDatabase_Impl). */
abstract class ShareSTDatabase : RoomDatabase() {

    abstract fun stickerDao(): StickerDao

    abstract fun screenTimeWidgetDao(): ScreenTimeWidgetDao

    companion object {
        @Volatile
        private var INSTANCE: ShareSTDatabase? = null

        fun getInstance(context: Context): ShareSTDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check under the lock stops two callers from building two instances. A
                // schema change without a migration drops and recreates the tables, so stored rows
                // are lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ShareSTDatabase::class.java,
                    "ShareScreenTime"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
