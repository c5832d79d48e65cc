package com.taltato.news_service.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Listed by NewsDatabase_Impl.getAutoMigrations() as its only migration, from version 1 to 2.
 */
class Migration1To2 extends Migration {
    public Migration1To2() {
        super(1, 2);
    }

    // Nothing to migrate between versions 1 and 2.
    @Override
    public void migrate(SupportSQLiteDatabase database) {
    }
}
