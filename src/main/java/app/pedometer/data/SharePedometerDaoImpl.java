/*
 * Persists share_pedometer records, each holding a widget id, optional user, account and share
 * ids, a timestamp, and two JSON text columns. Two converter fields turn a PedometerWidgetInfo and
 * a list of DaldaLioStickerInfo into JSON when writing and back into objects when reading. The
 * whole-row adapters, the single-column updates and the lookup all use these same converters. Each
 * write runs in its own transaction on the shared RoomDatabase and releases its reusable statement
 * in a finally block. The read closes its cursor and releases its pooled query in the same way.
 * Lookups, column updates and deletes filter on widget_id, while the whole-row update matches on
 * _id.
 */
package app.pedometer.data;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.SharePedometerInfo;
import com.taltato.hearthstone.pedometer.db.convert.PedometerStickerInfoConvert;
import com.taltato.hearthstone.pedometer.db.convert.BrareFenInfoConvert;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class SharePedometerDaoImpl implements SharePedometerDao {
    private final RoomDatabase database;

    /**
     * Used by both adapters' bind code, updateWidget and getShareInfo for the
     * shared_widget_pedometer_info column, so writes and reads go through the same JSON form.
     */
    private final BrareFenInfoConvert brareFenInfoConvert = new BrareFenInfoConvert();

    /**
     * Serves the sticker_infos column in the same way for the adapters, setWidgetList and
     * getShareInfo.
     */
    private final PedometerStickerInfoConvert stickerInfoConvert = new PedometerStickerInfoConvert();

    /**
     * Writes all eight columns; OR REPLACE deletes any row that clashes on a unique key and
     * inserts this one instead of failing.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Rewrites every column of the row whose _id equals the entity's id; OR REPLACE removes any
     * other row that would clash on a unique key instead of aborting.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Reusable statement for updateWidget; binds the JSON value first and the widget id second.
     */
    private final SharedSQLiteStatement updateWidgetInfoStatement;

    /**
     * Reusable statement for setWidgetList, with the same parameter order.
     */
    private final SharedSQLiteStatement updateStickerInfosStatement;

    /**
     * Reusable statement for delete; its single parameter is the widget id.
     */
    private final SharedSQLiteStatement deleteStatement;

    public SharePedometerDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `share_pedometer` (`_id`,`widget_id`,`user_id`,`account_id`,`share_id`,`shared_widget_pedometer_info`,`sticker_infos`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (SharePedometerInfo) value);
            }

            // Parameters 1 to 8 follow the column list; null ids and strings are bound as SQL
            // NULL, and each JSON column is bound as NULL when its converter returns null.
            public void bind(SupportSQLiteStatement stmt, SharePedometerInfo value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                stmt.bindLong(2, value.getWidgetId());
                if (value.getUserId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUserId());
                }
                if (value.getAccountId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAccountId());
                }
                if (value.getShareId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getShareId());
                }
                // The pedometer info becomes JSON text here; getShareInfo must use the same
                // converter or it cannot rebuild the object.
                final String tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(value.getSharedWidgetPedometerInfo());
                if (tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, tmp);
                }
                final String tmp_1 = stickerInfoConvert.shareStepsInfoConvertToJson(value.getStickerInfo());
                if (tmp_1 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, tmp_1);
                }
                // timestamp is a primitive long, so it is always bound and is never NULL.
                stmt.bindLong(8, value.getTimestamp());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                // Nine placeholders: eight SET values, then the _id in the WHERE clause, which is
                // bound last.
                return "UPDATE OR REPLACE `share_pedometer` SET `_id` = ?,`widget_id` = ?,`user_id` = ?,`account_id` = ?,`share_id` = ?,`shared_widget_pedometer_info` = ?,`sticker_infos` = ?,`timestamp` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (SharePedometerInfo) value);
            }

            public void bind(SupportSQLiteStatement stmt, SharePedometerInfo value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                stmt.bindLong(2, value.getWidgetId());
                if (value.getUserId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUserId());
                }
                if (value.getAccountId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAccountId());
                }
                if (value.getShareId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getShareId());
                }
                final String tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(value.getSharedWidgetPedometerInfo());
                if (tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, tmp);
                }
                final String tmp_1 = stickerInfoConvert.shareStepsInfoConvertToJson(value.getStickerInfo());
                if (tmp_1 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, tmp_1);
                }
                stmt.bindLong(8, value.getTimestamp());
                // The WHERE parameter repeats the id; with a null id the clause becomes _id =
                // NULL, which matches no row, so an entity with no id updates nothing.
                if (value.getId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getId());
                }
            }
        };
        this.updateWidgetInfoStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE share_pedometer SET shared_widget_pedometer_info = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.updateStickerInfosStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE share_pedometer SET sticker_infos = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM share_pedometer WHERE widget_id = ?";
                return _query;
            }
        };
    }

    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public SharePedometerInfo getShareInfo(int widgetId) {
        // Borrows a pooled one-argument query; it goes back to the pool in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM share_pedometer WHERE widget_id = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, widgetId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Resolves all eight column positions by name before reading; a missing column throws
            // IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
            final int _cursorIndexOfShareId = CursorUtil.getColumnIndexOrThrow(_cursor, "share_id");
            final int _cursorIndexOfSharedWidgetPedometerInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_widget_pedometer_info");
            final int _cursorIndexOfStickerInfos = CursorUtil.getColumnIndexOrThrow(_cursor, "sticker_infos");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final SharePedometerInfo _result;
            // Only the first row with this widget id is mapped; any further rows are ignored, and
            // with no row the result is null.
            if (_cursor.moveToFirst()) {
                final Integer _tmpId;
                // _id is read into a nullable Integer so a NULL column stays null instead of
                // becoming 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                final int _tmpWidgetId;
                _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
                final String _tmpUserId;
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                }
                final String _tmpAccountId;
                if (_cursor.isNull(_cursorIndexOfAccountId)) {
                    _tmpAccountId = null;
                } else {
                    _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                }
                final String _tmpShareId;
                if (_cursor.isNull(_cursorIndexOfShareId)) {
                    _tmpShareId = null;
                } else {
                    _tmpShareId = _cursor.getString(_cursorIndexOfShareId);
                }
                final PedometerWidgetInfo _tmpSharedWidgetPedometerInfo;
                final String _tmp;
                // A NULL JSON column is passed to the converter as null rather than read as text;
                // the converter decides what that becomes.
                if (_cursor.isNull(_cursorIndexOfSharedWidgetPedometerInfo)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfSharedWidgetPedometerInfo);
                }
                _tmpSharedWidgetPedometerInfo = brareFenInfoConvert.jsonConvertToShareStepsInfo(_tmp);
                final List<DaldaLioStickerInfo> _tmpStickerInfo;
                final String _tmp_1;
                // The sticker column follows the same rule: NULL reaches the converter as null.
                if (_cursor.isNull(_cursorIndexOfStickerInfos)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfStickerInfos);
                }
                _tmpStickerInfo = stickerInfoConvert.jsonConvertToShareStepsInfo(_tmp_1);
                final long _tmpTimestamp;
                // Read as a long to match the bindLong used when the row was written.
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                // Arguments go in the same order as the table's columns: id, widget id, user,
                // account, share id, pedometer info, stickers, timestamp.
                _result = new SharePedometerInfo(_tmpId, _tmpWidgetId, _tmpUserId, _tmpAccountId, _tmpShareId, _tmpSharedWidgetPedometerInfo, _tmpStickerInfo, _tmpTimestamp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void delete(int widgetId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public void setWidgetList(int widgetId, List<DaldaLioStickerInfo> widgetList) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateStickerInfosStatement.acquire();
        // The list becomes JSON text; a null result is bound as SQL NULL, which clears the column.
        final String _tmp = stickerInfoConvert.shareStepsInfoConvertToJson(widgetList);
        int _argIndex = 1;
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        // The widget id fills the WHERE placeholder; every row with this widget id gets the same
        // sticker JSON, and no row is created if none exists.
        _stmt.bindLong(_argIndex, widgetId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStickerInfosStatement.release(_stmt);
        }
    }

    @Override
    public void updateWidget(int widgetId, PedometerWidgetInfo pedometerWidgetInfo) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateWidgetInfoStatement.acquire();
        // The widget info becomes JSON text; a null result is bound as SQL NULL.
        final String _tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(pedometerWidgetInfo);
        int _argIndex = 1;
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, widgetId);
        database.beginTransaction();
        try {
            // Only shared_widget_pedometer_info changes; the timestamp and the other columns keep
            // their stored values.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateWidgetInfoStatement.release(_stmt);
        }
    }

    /**
     * Writes the whole entity through insertAdapter; a clashing row is replaced, and the new row
     * id is not returned to the caller.
     */
    @Override
    public void insert(SharePedometerInfo sharePedometerInfo) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // setTransactionSuccessful runs only when the insert returns; endTransaction runs on both paths.
            insertAdapter.insert(sharePedometerInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void update(SharePedometerInfo sharePedometerInfo) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs the UPDATE OR REPLACE bound from this entity; handle returns the changed-row
            // count, which is dropped here.
            updateAdapter.handle(sharePedometerInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
