/*
 * Builds and checks the countdown database. createOpenHelper gives Room a delegate that creates,
 * drops, opens and validates the countdown table at schema version 2, then hands the resulting
 * callback to the configured SQLite helper factory. countdownDao lazily creates one
 * CountdownDao_Impl that all callers share. The invalidation tracker watches the countdown table,
 * so observers see changes to it.
 */
package com.taltato.hearthstone.countdown.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.CountdownDao;
import dao.CountdownDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database with a single table, countdown (version 2: the recurring column added by MIGRATION_1_2);
 * CountdownDao is the only DAO it hands out.
 */
public final class CountdownDatabase_Impl extends CountdownDatabase {

    /**
     * Written once under the lock in countdownDao; volatile, so a thread that skips the lock sees
     * a fully built DAO.
     */
    private volatile CountdownDao countdownDao;

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        // The converters CountdownDao_Impl needs, keyed by its DAO interface.
        hashMap.put(CountdownDao.class, CountdownDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // The only migration (1 to 2) is added by the builder.
        return new ArrayList<>();
    }

    @Override
    public CountdownDao countdownDao() {
        // Double-checked. The unlocked read serves the common case, and the second null check
        // under the lock keeps two racing threads from building two DAOs.
        if (this.countdownDao != null) {
            return this.countdownDao;
        }
        synchronized (this) {
            if (this.countdownDao == null) {
                this.countdownDao = new CountdownDao_Impl(this);
            }
            return this.countdownDao;
        }
    }

    @Override
    public void clearAllTables() {
        // Empties the countdown table without dropping it; false because the table has no foreign
        // keys.
        super.performClear(false, "countdown");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so both maps are empty; only countdown is tracked.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "countdown");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 is the schema version this delegate creates and validates.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text sync triggers before migrations run.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Columns here must match the expected specs in onValidateSchema().
                db.execSQL("CREATE TABLE IF NOT EXISTS `countdown` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `widgetId` INTEGER NOT NULL, `createDate` INTEGER NOT NULL, `eventName` TEXT NOT NULL, `date` INTEGER NOT NULL, `formats` INTEGER NOT NULL, `recurring` INTEGER NOT NULL, `shape` INTEGER NOT NULL, `isDateDisplayedOnWidget` INTEGER NOT NULL, `isCountUp` INTEGER NOT NULL, `isReminderOn` INTEGER NOT NULL)");
                // room_master_table holds one row under a fixed id, replaced on every create. Its
                // identity_hash is the same string passed as the first hash to RoomOpenHelper
                // below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd6ea5fdc901d518da7e89829b8c6fa75')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Once the table is gone, each registered callback hears of the destructive
                // migration with the same database handle.
                db.execSQL("DROP TABLE IF EXISTS `countdown`");
                if (CountdownDatabase_Impl.this.mCallbacks != null) {
                    int size = CountdownDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CountdownDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set and the invalidation tracker started before any callback runs,
                // so callbacks see a database whose tracker already watches countdown.
                CountdownDatabase_Impl.this.mDatabase = db;
                CountdownDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (CountdownDatabase_Impl.this.mCallbacks != null) {
                    int size = CountdownDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CountdownDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs after createAllTables on a fresh database; each callback gets the same
                // handle.
                if (CountdownDatabase_Impl.this.mCallbacks != null) {
                    int size = CountdownDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        CountdownDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives name, SQL type, not-null, primary key position (1 for id, 0
                // for the rest) and default. id is nullable here because the CREATE statement
                // declares it INTEGER PRIMARY KEY without NOT NULL.
                HashMap<String, TableInfo.Column> columns = new HashMap<>(11);
                columns.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                columns.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 0, null, 1));
                columns.put("createDate", new TableInfo.Column("createDate", "INTEGER", true, 0, null, 1));
                columns.put("eventName", new TableInfo.Column("eventName", "TEXT", true, 0, null, 1));
                columns.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                columns.put("formats", new TableInfo.Column("formats", "INTEGER", true, 0, null, 1));
                columns.put("recurring", new TableInfo.Column("recurring", "INTEGER", true, 0, null, 1));
                columns.put("shape", new TableInfo.Column("shape", "INTEGER", true, 0, null, 1));
                columns.put("isDateDisplayedOnWidget", new TableInfo.Column("isDateDisplayedOnWidget", "INTEGER", true, 0, null, 1));
                columns.put("isCountUp", new TableInfo.Column("isCountUp", "INTEGER", true, 0, null, 1));
                columns.put("isReminderOn", new TableInfo.Column("isReminderOn", "INTEGER", true, 0, null, 1));
                // The expected shape is these columns with no foreign keys or indices.
                // TableInfo.read reads the table as it is on disk, and equals compares the two.
                TableInfo tableInfo = new TableInfo("countdown", columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo foundInfo = TableInfo.read(db, "countdown");
                if (tableInfo.equals(foundInfo)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The failure message names the table and its entity class and prints both shapes,
                // so a mismatch shows which column differs.
                return new RoomOpenHelper.ValidationResult(false, "countdown(com.taltato.hearthstone.countdown.bean.CountdownData).\n Expected:\n" + tableInfo + "\n Found:\n" + foundInfo);
            }
        }, "d6ea5fdc901d518da7e89829b8c6fa75", "5b1c0d3e5a0a4c7f9e1d2b8a6c4f3e21");
        // The delegate's callback goes to whatever SQLite helper factory the configuration
        // carries, under the configured database name.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build());
    }
}
