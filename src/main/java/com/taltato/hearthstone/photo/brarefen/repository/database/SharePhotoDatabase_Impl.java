/*
 * Implements a Room database at schema version 3 over two tables, photos_record and widget_state.
 * createOpenHelper builds a RoomOpenHelper whose delegate creates, drops and checks those tables,
 * forwards lifecycle events to the registered callbacks, and is handed to the configured SQLite
 * helper factory. The two table names also appear in createInvalidationTracker and clearAllTables.
 * Adding or changing a table therefore means editing createAllTables, dropAllTables,
 * onValidateSchema and those two methods together. Each DAO is built lazily, at most once per
 * database object, and then shared by all callers.
 */
package com.taltato.hearthstone.photo.brarefen.repository.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.photo.db.PhotoRecordDao;
import app.photo.db.ScreenTimeWidgetDao;
import app.photo.db.SharePhotoDao;
import dao.WidgetStateDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SharePhotoDatabase_Impl extends SharePhotoDatabase {
  // Filled in by sharePhotoDao. It is volatile so a thread that reads it outside the lock sees a
  // fully built instance.
  private volatile SharePhotoDao _sharePhotoDao;

  // Filled in by screenTimeWidgetDao, under the same volatile and lock rules as _sharePhotoDao.
  private volatile ScreenTimeWidgetDao _screenTimeWidgetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 3 passed to the Delegate is the schema version. When a stored file has another version,
    // RoomOpenHelper applies the migrations from config, and it uses dropAllTables then
    // createAllTables when it falls back to a destructive rebuild.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every column, type and NOT NULL flag here must agree with the photos_record check in onValidateSchema,
        // or validation fails on a freshly created table. fileKey is the only key, so a second row
        // with the same fileKey conflicts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photos_record` (`fileKey` TEXT NOT NULL, `shareId` TEXT NOT NULL, `widgetId` INTEGER NOT NULL, `s3region` TEXT NOT NULL, `filePath` TEXT, `imageUri` TEXT NOT NULL, `stickerInfo` TEXT, `imageId` TEXT NOT NULL, `dataSource` INTEGER NOT NULL, `status` INTEGER, `userId` TEXT, `timeStamp` INTEGER NOT NULL, `requestSticker` INTEGER, PRIMARY KEY(`fileKey`))");
        // widget_state is keyed by widgetId, so each widget has at most one row. Its columns must
        // match the widget_state check in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_state` (`widgetId` INTEGER NOT NULL, `shareId` TEXT NOT NULL, `shareState` INTEGER NOT NULL, `isAdd` INTEGER NOT NULL, PRIMARY KEY(`widgetId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same string as the first hash given to RoomOpenHelper
        // below. Later opens compare the stored value with that argument, so the two must always
        // change together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '31e082fcc8ab56e76dd22e705e260cb4')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the two data tables are dropped, and room_master_table stays. After both drops,
        // each entry of mCallbacks gets onDestructiveMigration, in list order.
        db.execSQL("DROP TABLE IF EXISTS `photos_record`");
        db.execSQL("DROP TABLE IF EXISTS `widget_state`");
        // When mCallbacks is null, the tables are still dropped and nothing else is notified.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file. Callbacks get the event in list order,
        // and a null list is skipped.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored before internalInitInvalidationTracker runs and before the
        // entries of mCallbacks get onOpen, so keep this assignment first.
        SharePhotoDatabase_Impl.this.mDatabase = db;
        // Starts change tracking for the tables named in createInvalidationTracker, which needs
        // the database stored just above.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Left empty because onPreMigrate only drops FTS sync triggers, and with no shadow tables
      // there are none to rebuild afterwards.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before migration steps alter the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Describes the shape photos_record must have, to compare with what SQLite reports. The
        // capacity 13 equals the 13 columns. The fourth Column argument is the position in the
        // primary key: 1 for fileKey and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsPhotosRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsPhotosRecord.put("fileKey", new TableInfo.Column("fileKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("shareId", new TableInfo.Column("shareId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("s3region", new TableInfo.Column("s3region", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("imageUri", new TableInfo.Column("imageUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("stickerInfo", new TableInfo.Column("stickerInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("imageId", new TableInfo.Column("imageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("dataSource", new TableInfo.Column("dataSource", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotosRecord.put("requestSticker", new TableInfo.Column("requestSticker", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotosRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotosRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotosRecord = new TableInfo("photos_record", _columnsPhotosRecord, _foreignKeysPhotosRecord, _indicesPhotosRecord);
        // TableInfo.read takes the live schema from the file. The equals check covers columns,
        // foreign keys and indices, so a changed type, nullability or extra index counts as a
        // mismatch.
        final TableInfo _existingPhotosRecord = TableInfo.read(db, "photos_record");
        // Returns at the first mismatch, so when photos_record fails, widget_state is never
        // checked. The message prints both the expected and the found definition.
        if (!_infoPhotosRecord.equals(_existingPhotosRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "photos_record(com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoRecord).\n"
                  + " Expected:\n" + _infoPhotosRecord + "\n"
                  + " Found:\n" + _existingPhotosRecord);
        }
        // The capacity 4 matches the four widget_state columns. Only widgetId has primary-key
        // position 1.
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
          return new RoomOpenHelper.ValidationResult(false, "widget_state(com.taltato.hearthstone.photo.brarefen.repository.database.WidgetState).\n"
                  + " Expected:\n" + _infoWidgetState + "\n"
                  + " Found:\n" + _existingWidgetState);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "31e082fcc8ab56e76dd22e705e260cb4", "19fd14f80e9e0a6152a33285fc9ecd17");
    // The file name comes from config.name, and the RoomOpenHelper is the callback, so create,
    // upgrade and open events all pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no FTS shadow tables or views depend on the two tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "photos_record", "widget_state");
  }

  @Override
  public void clearAllTables() {
    // false tells performClear that there are no foreign keys to handle, which agrees with the
    // empty foreign key sets. Rows are deleted and the tables are kept.
    super.performClear(false, "photos_record", "widget_state");
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecs) {
    // No automatic migrations exist, so autoMigrationSpecs is not read.
    return Arrays.asList();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // Returned empty because no auto-migration spec classes are required.
    final HashSet<Class<?>> _typesConverterMap = new HashSet<Class<?>>();
    return _typesConverterMap;
  }

  @Override
  protected Map getRequiredTypeConverters() {
    // Maps each DAO interface of this database to the list that its implementation class supplies.
    final HashMap<Class<?>, List<Class<?>>> _daoMap = new HashMap<Class<?>, List<Class<?>>>();
    _daoMap.put(SharePhotoDao.class, PhotoRecordDao.emptyList());
    _daoMap.put(ScreenTimeWidgetDao.class, WidgetStateDaoImpl.getRequiredConverters());
    return _daoMap;
  }

  @Override
  public SharePhotoDao sharePhotoDao() {
    // Double-checked locking: once the field is set, calls return without locking. The second null
    // check inside synchronized(this) stops two racing threads from each building a
    // PhotoRecordDao.
    if (_sharePhotoDao != null) {
      return _sharePhotoDao;
    } else {
      synchronized(this) {
        if(_sharePhotoDao == null) {
          _sharePhotoDao = new PhotoRecordDao(this);
        }
        return _sharePhotoDao;
      }
    }
  }

  @Override
  public ScreenTimeWidgetDao screenTimeWidgetDao() {
    // Uses the same lazy, lock-guarded creation as sharePhotoDao and yields a WidgetStateDaoImpl
    // bound to this database.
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
