/*
 * Implements a Room database at schema version 1 over st_record and widget_state, with a
 * widget_state definition identical to the one in SharePhotoDatabase_Impl. createOpenHelper wraps
 * a delegate that creates, drops and checks both tables in a RoomOpenHelper and passes it to the
 * SQLite helper factory from the configuration. Open, create and destructive-migration events go
 * to the registered callbacks in list order. The same two table names drive clearAllTables and the
 * invalidation tracker. The widget-state DAO and the sticker DAO are each built lazily, at most
 * once, and then shared.
 */
package com.taltato.hearthstone.screentime.brarefen.repository.datastore;

import androidx.room.DatabaseConfiguration;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.photo.db.ScreenTimeWidgetDao;
import dao.WidgetStateDaoImpl;

import app.sticker2.StickerDao;
import app.sticker2.StickerRecordDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShareSTDatabase_Impl extends ShareSTDatabase {
  // Filled in by screenTimeWidgetDao. It is volatile so the unlocked read in the getter sees a
  // fully built object.
  private volatile ScreenTimeWidgetDao _screenTimeWidgetDao;

  // Filled in by stickerDao, under the same volatile and locking rules.
  private volatile StickerDao _stickerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 passed to the Delegate is the schema version. If a stored file differs, RoomOpenHelper
    // migrates it or, on a destructive fallback, calls dropAllTables and then createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // This table is keyed by shareId, so several rows may share a widgetId but a repeated
        // shareId conflicts. Columns and NOT NULL flags must match the st_record check in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `st_record` (`shareId` TEXT NOT NULL, `widgetId` INTEGER NOT NULL, `expressionStickerInfo` TEXT, `timeDetailStickerInfo` TEXT, `lastUpdateExpressionStickerInfo` INTEGER, `lastUpdateTimeDetailStickerInfo` INTEGER, `use_time` INTEGER NOT NULL, `limit_time` INTEGER NOT NULL, `has_permission` INTEGER NOT NULL, `userId` TEXT, `accountId` TEXT, `timeStamp` INTEGER NOT NULL, `requestSticker` INTEGER, PRIMARY KEY(`shareId`))");
        // This is the same widget_state definition as in SharePhotoDatabase_Impl. Here it must
        // agree with the widget_state check in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_state` (`widgetId` INTEGER NOT NULL, `shareId` TEXT NOT NULL, `shareState` INTEGER NOT NULL, `isAdd` INTEGER NOT NULL, PRIMARY KEY(`widgetId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first hash passed to RoomOpenHelper below, because
        // opening an existing file compares the stored value with that argument.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aebbfb07a89dc4d919e2ed0e3d55f775')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // room_master_table is not dropped. The callbacks are visited in order, and only after
        // both drops.
        db.execSQL("DROP TABLE IF EXISTS `st_record`");
        db.execSQL("DROP TABLE IF EXISTS `widget_state`");
        // When there are no callbacks, the drops still happen and nothing further runs.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Called once, after createAllTables, for a newly made file. A null callback list is
        // skipped.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored before the invalidation tracker starts and before the callbacks' onOpen, so keep this
        // first.
        ShareSTDatabase_Impl.this.mDatabase = db;
        // Change tracking starts here for st_record and widget_state, the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Left empty because the only pre-migration step drops FTS sync triggers, and no shadow
      // tables exist to restore.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Clears any FTS sync triggers before migrations change the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Describes the shape st_record must have. The capacity 13 equals its 13 columns. In each
        // Column the fourth argument is the primary-key position, 1 for shareId and 0 for the
        // others.
        final HashMap<String, TableInfo.Column> _columnsStRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsStRecord.put("shareId", new TableInfo.Column("shareId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("expressionStickerInfo", new TableInfo.Column("expressionStickerInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("timeDetailStickerInfo", new TableInfo.Column("timeDetailStickerInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("lastUpdateExpressionStickerInfo", new TableInfo.Column("lastUpdateExpressionStickerInfo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("lastUpdateTimeDetailStickerInfo", new TableInfo.Column("lastUpdateTimeDetailStickerInfo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("use_time", new TableInfo.Column("use_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("limit_time", new TableInfo.Column("limit_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("has_permission", new TableInfo.Column("has_permission", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("accountId", new TableInfo.Column("accountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStRecord.put("requestSticker", new TableInfo.Column("requestSticker", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStRecord = new TableInfo("st_record", _columnsStRecord, _foreignKeysStRecord, _indicesStRecord);
        // Reads the live definition of st_record. Equality covers columns, foreign keys and
        // indices, so a renamed column or a changed NOT NULL flag fails here.
        final TableInfo _existingStRecord = TableInfo.read(db, "st_record");
        // Stops at the first mismatch, so widget_state goes unchecked when st_record is wrong. The
        // message shows the expected and the found table.
        if (!_infoStRecord.equals(_existingStRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "st_record(com.taltato.hearthstone.screentime.brarefen.repository.datastore.ShareSTRecord).\n"
                  + " Expected:\n" + _infoStRecord + "\n"
                  + " Found:\n" + _existingStRecord);
        }
        // Same four columns as in createAllTables, with widgetId as the only primary-key column.
        final HashMap<String, TableInfo.Column> _columnsWidgetState = new HashMap<String, TableInfo.Column>(4);
        _columnsWidgetState.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetState.put("shareId", new TableInfo.Column("shareId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetState.put("shareState", new TableInfo.Column("shareState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetState.put("isAdd", new TableInfo.Column("isAdd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidgetState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidgetState = new TableInfo("widget_state", _columnsWidgetState, _foreignKeysWidgetState, _indicesWidgetState);
        final TableInfo _existingWidgetState = TableInfo.read(db, "widget_state");
        if (!_infoWidgetState.equals(_existingWidgetState)) {
          // The message names the WidgetState class from the photo package, as the sibling
          // database does.
          return new RoomOpenHelper.ValidationResult(false, "widget_state(com.taltato.hearthstone.photo.brarefen.repository.database.WidgetState).\n"
                  + " Expected:\n" + _infoWidgetState + "\n"
                  + " Found:\n" + _existingWidgetState);
        }
        // Returned only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "aebbfb07a89dc4d919e2ed0e3d55f775", "13574ce199239f27f66fa3c2426a9cab");
    // Uses config.name as the file name and routes every helper event through the RoomOpenHelper
    // built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Passing false means no foreign-key handling during the clear, which fits the empty foreign
    // key sets. Both tables keep their structure and lose their rows.
    super.performClear(false, "st_record", "widget_state");
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "st_record", "widget_state");
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are defined, so the given specs map is ignored.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returned empty: no auto-migration spec classes are needed.
    final HashSet<Class<? extends AutoMigrationSpec>> _typesConverterMap = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _typesConverterMap;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the list from its implementation's static getRequiredConverters.
    final HashMap<Class<?>, List<Class<?>>> _daoMap = new HashMap<Class<?>, List<Class<?>>>();
    _daoMap.put(ScreenTimeWidgetDao.class, WidgetStateDaoImpl.getRequiredConverters());
    _daoMap.put(StickerDao.class, StickerRecordDaoImpl.getRequiredConverters());
    return _daoMap;
  }

  @Override
  public StickerDao stickerDao() {
    // Double-checked locking: returns at once when already built, otherwise rechecks under
    // synchronized(this) so racing threads get a single StickerRecordDaoImpl.
    if (_stickerDao != null) {
      return _stickerDao;
    } else {
      synchronized(this) {
        if(_stickerDao == null) {
          _stickerDao = new StickerRecordDaoImpl(this);
        }
        return _stickerDao;
      }
    }
  }

  @Override
  public ScreenTimeWidgetDao screenTimeWidgetDao() {
    // Uses the same lazy, locked creation as stickerDao, giving one WidgetStateDaoImpl tied to
    // this database.
    if (_screenTimeWidgetDao != null) {
      return _screenTimeWidgetDao;
    } else {
      synchronized(this) {
        if(_screenTimeWidgetDao == null) {
          _screenTimeWidgetDao = new WidgetStateDaoImpl(this);
        }
        return _screenTimeWidgetDao;
      }
    }
  }
}
