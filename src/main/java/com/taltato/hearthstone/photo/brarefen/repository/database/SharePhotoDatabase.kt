/*
 * Provides a Room database for photo records and widget state, created once per process and shared
 * by every caller. All three accessors return the same instance, built on the application context
 * with two schema migrations registered.
 */
package com.taltato.hearthstone.photo.brarefen.repository.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.photo.db.ScreenTimeWidgetDao
import app.photo.db.SharePhotoDao

abstract class SharePhotoDatabase : RoomDatabase() {

  abstract fun sharePhotoDao(): SharePhotoDao

  abstract fun screenTimeWidgetDao(): ScreenTimeWidgetDao

  /**
   * Returns the same DAO as screenTimeWidgetDao.
   */
  fun widgetStateDao(): ScreenTimeWidgetDao = screenTimeWidgetDao()

  // Schema change from version 1 to 2: adds the userId column.
  class Migration1To2 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
      db.execSQL("ALTER TABLE photos_record ADD COLUMN userId VARCHAR")
    }
  }

  // Schema change from version 2 to 3: adds the requestSticker column.
  class Migration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
      // The DEFAULT gives rows that already exist the value 0 rather than null.
      db.execSQL("ALTER TABLE photos_record ADD COLUMN requestSticker INTEGER DEFAULT 0")
    }
  }

  companion object {
    /**
     * Volatile makes an instance written under the lock visible to the unlocked first read in
     * getDatabase.
     */
    @Volatile
    private var INSTANCE: SharePhotoDatabase? = null
    private val MIGRATION_1_2 = Migration1To2()
    private val MIGRATION_2_3 = Migration2To3()

    fun getDatabase(context: Context): SharePhotoDatabase {
      return INSTANCE ?: synchronized(this) {
        // The second check inside the lock means only the first of two racing threads builds the
        // database.
        INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
      }
    }

    fun getInstance(context: Context): SharePhotoDatabase = getDatabase(context)

    fun instance(context: Context): SharePhotoDatabase = getDatabase(context)

    private fun buildDatabase(context: Context): SharePhotoDatabase {
      // If no registered migration connects the stored version to the current one, Room drops and
      // recreates the tables, which loses their data.
      return Room.databaseBuilder(
        context.applicationContext,
        SharePhotoDatabase::class.java,
        "SharePhoto"
      ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).fallbackToDestructiveMigration().build()
    }
  }
}
