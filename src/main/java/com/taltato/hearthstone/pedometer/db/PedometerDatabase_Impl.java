/*
 * Builds and checks the pedometer database with five tables. createOpenHelper passes Room a
 * delegate for schema version 2 that creates, drops, opens and validates pedometer,
 * step_timestamp, share_pedometer, steps and share_widget_state, then hands it to the configured
 * SQLite helper factory. Each of the five DAO getters lazily builds one implementation bound to
 * this database and returns it to every later caller. The invalidation tracker watches all five
 * tables. onValidateSchema checks them one by one against column specs that mirror the CREATE
 * statements, so a column change must touch createAllTables and onValidateSchema together.
 */
package com.taltato.hearthstone.pedometer.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.pedometer.data.BrareFenStateDao;
import app.pedometer.data.BrareFenStateDaoImpl;
import app.pedometer.data.PedometerDao;
import app.pedometer.data.PedometerDaoImpl;
import app.pedometer.data.SharePedometerDao;
import app.pedometer.data.SharePedometerDaoImpl;
import app.pedometer.data.StepTimestampDao;
import app.pedometer.data.StepTimestampDaoImpl;
import app.pedometer.data.StepsDao;
import app.pedometer.data.StepsDaoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PedometerDb, version 2: the tables pedometer, step_timestamp, share_pedometer, steps and
 * share_widget_state, laid out as the DAO implementations read and write them.
 */
public final class PedometerDatabase_Impl extends PedometerDatabase {
    /**
     * Each DAO field starts null and is set once inside its getter's synchronized block; volatile
     * lets the unlocked fast path see a fully built object.
     */
    private volatile PedometerDao pedometerDao;

    private volatile SharePedometerDao sharePedometerDao;

    private volatile StepTimestampDao stepTimestampDao;

    private volatile StepsDao stepsDao;

    private volatile BrareFenStateDao brareFenStateDao;

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        // None of the five DAOs needs a type converter, so each maps to an empty list.
        hashMap.put(PedometerDao.class, Collections.emptyList());
        hashMap.put(SharePedometerDao.class, Collections.emptyList());
        hashMap.put(StepTimestampDao.class, Collections.emptyList());
        hashMap.put(StepsDao.class, Collections.emptyList());
        hashMap.put(BrareFenStateDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public PedometerDao pedometerDao() {
        // Fast path, taken without the lock once the DAO exists.
        if (this.pedometerDao != null) {
            return this.pedometerDao;
        }
        // Locks on the database itself, shared with the other four getters. The repeated null
        // check stops two threads that both missed the fast path from building two instances.
        synchronized (this) {
            if (this.pedometerDao == null) {
                this.pedometerDao = new PedometerDaoImpl(this);
            }
            return this.pedometerDao;
        }
    }

    @Override
    public SharePedometerDao sharePedometerDao() {
        // Same double-checked pattern as pedometerDao, for SharePedometerDaoImpl.
        if (this.sharePedometerDao != null) {
            return this.sharePedometerDao;
        }
        synchronized (this) {
            if (this.sharePedometerDao == null) {
                this.sharePedometerDao = new SharePedometerDaoImpl(this);
            }
            return this.sharePedometerDao;
        }
    }

    @Override
    public StepTimestampDao stepTimestampDao() {
        // Same pattern again; StepTimestampDaoImpl is built at most once.
        if (this.stepTimestampDao != null) {
            return this.stepTimestampDao;
        }
        synchronized (this) {
            if (this.stepTimestampDao == null) {
                this.stepTimestampDao = new StepTimestampDaoImpl(this);
            }
            return this.stepTimestampDao;
        }
    }

    @Override
    public StepsDao stepsDao() {
        // StepsDaoImpl is built at most once in the same way.
        if (this.stepsDao != null) {
            return this.stepsDao;
        }
        synchronized (this) {
            if (this.stepsDao == null) {
                this.stepsDao = new StepsDaoImpl(this);
            }
            return this.stepsDao;
        }
    }

    @Override
    public BrareFenStateDao brareFenStateDao() {
        // BrareFenStateDaoImpl is built at most once in the same way.
        if (this.brareFenStateDao != null) {
            return this.brareFenStateDao;
        }
        synchronized (this) {
            if (this.brareFenStateDao == null) {
                this.brareFenStateDao = new BrareFenStateDaoImpl(this);
            }
            return this.brareFenStateDao;
        }
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows of all five tables and keeps the tables; false because none declares
        // foreign keys.
        super.performClear(false, "pedometer", "step_timestamp", "share_pedometer", "steps", "share_widget_state");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views; changes to any of the five named tables reach
        // observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
                "pedometer", "step_timestamp", "share_pedometer", "steps", "share_widget_state");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 is the schema version this delegate creates and expects.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Full-text sync triggers are dropped before any migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // In pedometer, steps, target, date and play_complete are required; format_date is
                // the only nullable column besides _id.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pedometer` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `target` INTEGER NOT NULL, `date` INTEGER NOT NULL, `format_date` TEXT, `play_complete` INTEGER NOT NULL)");
                // step_timestamp pairs a step count with boot_minute, both required.
                db.execSQL("CREATE TABLE IF NOT EXISTS `step_timestamp` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `boot_minute` INTEGER NOT NULL)");
                // In share_pedometer, share_id and shared_widget_pedometer_info are required text,
                // while user_id, account_id and sticker_infos may be null. timestamp defaults to 0
                // when an insert leaves it out.
                db.execSQL("CREATE TABLE IF NOT EXISTS `share_pedometer` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `widget_id` INTEGER NOT NULL, `user_id` TEXT, `account_id` TEXT, `share_id` TEXT NOT NULL, `shared_widget_pedometer_info` TEXT NOT NULL, `sticker_infos` TEXT, `timestamp` INTEGER NOT NULL DEFAULT 0)");
                // steps is the only table whose _id also says NOT NULL, and its expected column
                // spec has to repeat that.
                db.execSQL("CREATE TABLE IF NOT EXISTS `steps` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start_time` INTEGER NOT NULL, `start_timezone` TEXT NOT NULL, `end_time` INTEGER NOT NULL, `end_timezone` TEXT NOT NULL, `steps` INTEGER NOT NULL)");
                // share_widget_state is keyed by widget_id alone, with no autoincrement id, so a
                // second row with the same widget_id conflicts with the first.
                db.execSQL("CREATE TABLE IF NOT EXISTS `share_widget_state` (`widget_id` INTEGER NOT NULL, `share_id` TEXT NOT NULL, `share_state` INTEGER NOT NULL, `widget_visible` INTEGER NOT NULL, PRIMARY KEY(`widget_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // One row under a fixed id, replaced on every create. Its identity_hash equals the
                // hash passed to RoomOpenHelper below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8239f77f9312a9f34b6402213a19b031')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Tables are dropped in the same order they are created. No table references
                // another, so the order raises no constraint errors.
                db.execSQL("DROP TABLE IF EXISTS `pedometer`");
                db.execSQL("DROP TABLE IF EXISTS `step_timestamp`");
                db.execSQL("DROP TABLE IF EXISTS `share_pedometer`");
                db.execSQL("DROP TABLE IF EXISTS `steps`");
                db.execSQL("DROP TABLE IF EXISTS `share_widget_state`");
                // Callbacks hear of the destructive migration only after all five tables are gone.
                if (PedometerDatabase_Impl.this.mCallbacks != null) {
                    int size = PedometerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PedometerDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set up before the callbacks' onOpen
                // runs.
                PedometerDatabase_Impl.this.mDatabase = db;
                PedometerDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PedometerDatabase_Impl.this.mCallbacks != null) {
                    int size = PedometerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PedometerDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs after createAllTables on a new database; every registered callback gets the
                // handle.
                if (PedometerDatabase_Impl.this.mCallbacks != null) {
                    int size = PedometerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PedometerDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column arguments are name, SQL type, not-null, primary key position and default.
                // Every _id except the steps table's is nullable here, because its CREATE line has
                // no NOT NULL.
                HashMap<String, TableInfo.Column> pedometer = new HashMap<>(6);
                pedometer.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
                pedometer.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                pedometer.put("target", new TableInfo.Column("target", "INTEGER", true, 0, null, 1));
                pedometer.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                pedometer.put("format_date", new TableInfo.Column("format_date", "TEXT", false, 0, null, 1));
                pedometer.put("play_complete", new TableInfo.Column("play_complete", "INTEGER", true, 0, null, 1));
                // Tables are checked in creation order and the first mismatch returns at once.
                // Later tables then go unchecked, and the message names only that table.
                RoomOpenHelper.ValidationResult result = validate(db, "pedometer", pedometer);
                if (!result.isValid) {
                    return result;
                }
                HashMap<String, TableInfo.Column> stepTimestamp = new HashMap<>(3);
                stepTimestamp.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
                stepTimestamp.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                stepTimestamp.put("boot_minute", new TableInfo.Column("boot_minute", "INTEGER", true, 0, null, 1));
                result = validate(db, "step_timestamp", stepTimestamp);
                if (!result.isValid) {
                    return result;
                }
                HashMap<String, TableInfo.Column> sharePedometer = new HashMap<>(8);
                sharePedometer.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
                sharePedometer.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 0, null, 1));
                sharePedometer.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
                sharePedometer.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0, null, 1));
                sharePedometer.put("share_id", new TableInfo.Column("share_id", "TEXT", true, 0, null, 1));
                sharePedometer.put("shared_widget_pedometer_info", new TableInfo.Column("shared_widget_pedometer_info", "TEXT", true, 0, null, 1));
                sharePedometer.put("sticker_infos", new TableInfo.Column("sticker_infos", "TEXT", false, 0, null, 1));
                // Default "0" mirrors DEFAULT 0 in the share_pedometer CREATE statement.
                sharePedometer.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, "0", 1));
                result = validate(db, "share_pedometer", sharePedometer);
                if (!result.isValid) {
                    return result;
                }
                HashMap<String, TableInfo.Column> steps = new HashMap<>(6);
                // not-null is true here, matching the explicit NOT NULL on steps._id.
                steps.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                steps.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
                steps.put("start_timezone", new TableInfo.Column("start_timezone", "TEXT", true, 0, null, 1));
                steps.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
                steps.put("end_timezone", new TableInfo.Column("end_timezone", "TEXT", true, 0, null, 1));
                steps.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, 1));
                result = validate(db, "steps", steps);
                if (!result.isValid) {
                    return result;
                }
                HashMap<String, TableInfo.Column> shareWidgetState = new HashMap<>(4);
                // widget_id is not null and is the whole primary key (position 1), as PRIMARY
                // KEY(`widget_id`) declares.
                shareWidgetState.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 1, null, 1));
                shareWidgetState.put("share_id", new TableInfo.Column("share_id", "TEXT", true, 0, null, 1));
                shareWidgetState.put("share_state", new TableInfo.Column("share_state", "INTEGER", true, 0, null, 1));
                shareWidgetState.put("widget_visible", new TableInfo.Column("widget_visible", "INTEGER", true, 0, null, 1));
                // The last table's result is the overall result, valid only when all five matched.
                return validate(db, "share_widget_state", shareWidgetState);
            }

            // Compares the expected shape, with no foreign keys or indices, against TableInfo.read
            // of the live table. On a mismatch the message holds both shapes.
            private RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase db, String table, HashMap<String, TableInfo.Column> columns) {
                TableInfo tableInfo = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo foundInfo = TableInfo.read(db, table);
                if (tableInfo.equals(foundInfo)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + tableInfo + "\n Found:\n" + foundInfo);
            }
        }, "8239f77f9312a9f34b6402213a19b031", "8239f77f9312a9f34b6402213a19b031");
        // The delegate's callback goes to the factory the configuration carries, under the
        // configured database name.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build());
    }
}
