/*
 * Implements the Room database, which has one table, `category`, and hands out a single shared
 * PodcastDao bound to it. createOpenHelper wraps a RoomOpenHelper delegate at schema version 2.
 * Its callbacks create, drop, open and validate that table, and it then builds the platform open
 * helper from the configuration's factory. onOpen stores the opened handle and starts invalidation
 * tracking before it notifies the registered callbacks. The table name "category" is shared by
 * clearAllTables, the invalidation tracker and the schema check, so all of them must change
 * together.
 */
package com.taltato.news_service.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.PodcastDao;
import dao.PodcastDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NewsDatabase_Impl extends NewsDatabase {

    /**
     * Stays null until the first podcastDao() call. It is volatile so the unlocked read in
     * podcastDao() sees a fully built instance that another thread published.
     */
    private volatile PodcastDao podcastDao;

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        // Declares the converter classes the DAO needs, keyed by DAO class, so they can be checked
        // against the converters supplied to the database.
        hashMap.put(PodcastDao.class, PodcastDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because Migration1To2 takes no spec object.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Version 1 to 2 is the only migration listed, so files at any other older version cannot
        // be upgraded by it.
        return Arrays.asList(new Migration[]{new Migration1To2()});
    }

    @Override
    public PodcastDao podcastDao() {
        PodcastDao singleton;
        // Fast path without locking once the DAO exists.
        if (this.podcastDao != null) {
            return this.podcastDao;
        }
        synchronized (this) {
            // Checks again under the lock so that two threads that both saw null still create only
            // one instance.
            if (this.podcastDao == null) {
                this.podcastDao = new PodcastDao_Impl(this);
            }
            singleton = this.podcastDao;
        }
        return singleton;
    }

    @Override
    public void clearAllTables() {
        // false means no foreign-key handling is needed, which matches the empty foreign-key set
        // expected in onValidateSchema.
        super.performClear(false, "category");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The shadow-table and view maps are empty, so only changes to `category` are tracked.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "category");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 passed to the delegate is the schema version that the migration list must reach.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step and drops full-text-search sync triggers so they
                // do not fire while tables are changed.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Columns here must match the expected specs in onValidateSchema(), or validation of the opened
                // file fails.
                db.execSQL("CREATE TABLE IF NOT EXISTS `category` (`categoryId` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))");
                // Room's bookkeeping table keeps the identity hash in a single row, id 42. On
                // open, the stored hash is compared with the one passed after this delegate.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7bb741fdf0f561828ecc039580c3682')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `category`");
                // mCallbacks is null when no callbacks were registered, so each loop is guarded.
                if (NewsDatabase_Impl.this.mCallbacks != null) {
                    int size = NewsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        NewsDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The handle must be stored and the tracker initialised before the user callbacks
                // run, so that queries made from onOpen work.
                NewsDatabase_Impl.this.mDatabase = db;
                NewsDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (NewsDatabase_Impl.this.mCallbacks != null) {
                    int size = NewsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        NewsDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (NewsDatabase_Impl.this.mCallbacks != null) {
                    int size = NewsDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        NewsDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(3);
                // The arguments are name, type, not-null, primary-key position, default and
                // origin. categoryId has position 1 and the other columns have 0, which gives the
                // single-column PRIMARY KEY(`categoryId`).
                hashMap.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 1, null, 1));
                hashMap.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, 1));
                hashMap.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo tableInfo = new TableInfo("category", hashMap, hashSet, hashSet2);
                TableInfo foundInfo = TableInfo.read(db, "category");
                // Equality covers the columns, foreign keys and indices read from the file.
                if (tableInfo.equals(foundInfo)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // On a mismatch, both the expected and the found schema are put in the message so
                // the difference can be seen.
                return new RoomOpenHelper.ValidationResult(false, "category(com.taltato.news_service.bean.NewsCategory).\n Expected:\n" + tableInfo + "\n Found:\n" + foundInfo);
            }
        }, "d7bb741fdf0f561828ecc039580c3682", "4e22c061c44251bd94c107e304b25a05");
        // The file name comes from the configuration, and the RoomOpenHelper receives every open,
        // create and upgrade event.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build());
    }
}
