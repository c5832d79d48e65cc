package com.taltato.hearthstone.photo.brarefen.repository.database

import app.delegate.r_2
import app.delegate.s_2
import android.content.Context
import b1.b_2
import app.photo.db.ScreenTimeWidgetDao
import app.photo.db.SharePhotoDao
import e1.g_2

abstract class SharePhotoDatabase : s_2() {

  abstract fun sharePhotoDao(): SharePhotoDao

  abstract fun screenTimeWidgetDao(): ScreenTimeWidgetDao

  // Schema change from version 1 to 2: adds the userId column.
  class Migration1To2 : b_2(1, 2) {
    override fun a(db: g_2) {
      // Existing rows keep a NULL userId.
      db.l("ALTER TABLE photos_record ADD COLUMN userId VARCHAR")
    }
  }

  // Schema change from version 2 to 3: adds the requestSticker column.
  class Migration2To3 : b_2(2, 3) {
    override fun a(db: g_2) {
      // Existing rows get 0 rather than NULL.
      db.l("ALTER TABLE photos_record ADD COLUMN requestSticker INTEGER DEFAULT 0")
    }
  }

  companion object {
    @Volatile
    private var INSTANCE: SharePhotoDatabase? = null
    private val MIGRATION_1_2 = Migration1To2()
    private val MIGRATION_2_3 = Migration2To3()

    fun getDatabase(context: Context): SharePhotoDatabase {
      return INSTANCE ?: synchronized(this) {
        // Checked again under the lock so racing threads build one instance; @Volatile makes the
        // stored instance visible to other threads.
        INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
      }
    }

    private fun buildDatabase(context: Context): SharePhotoDatabase {
      // The application context keeps the shared instance from holding an Activity.
      return r_2.a(
        context.applicationContext,
        SharePhotoDatabase::class.java,
        "SharePhoto"
      ).b(MIGRATION_1_2, MIGRATION_2_3).f().d()
    }
  }
}
