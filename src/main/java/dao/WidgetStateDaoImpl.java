/*
 * Reads and writes per-widget rows of the widget_state table through Room for ScreenTimeWidgetDao.
 * updateWidgetState writes a whole row by insert-or-replace, updateStatus and updateFlag each
 * change one column through the shared executeUpdate helper, and clearByWidgetId deletes. Each
 * write runs in its own transaction. getStatusByWidgetId reads only the shareState column, while
 * getByWidgetId and getAll map full rows through readRows.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.photo.db.ScreenTimeWidgetDao;
import app.photo.db.WidgetState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of ScreenTimeWidgetDao on the widget_state table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WidgetStateDaoImpl implements ScreenTimeWidgetDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<WidgetState> __insertionAdapterOfWidgetState;

    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

    private final SharedSQLiteStatement __preparedStmtOfUpdateFlag;

    private final SharedSQLiteStatement __preparedStmtOfClearByWidgetId;

    public WidgetStateDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // updateWidgetState uses this adapter, so it adds a row when none exists and replaces a
        // row that conflicts on a key or unique constraint.
        this.__insertionAdapterOfWidgetState = new EntityInsertionAdapter<WidgetState>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `widget_state` (`widgetId`,`shareId`,`shareState`,`isAdd`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, WidgetState value) {
                stmt.bindLong(1, value.getWidgetId());
                stmt.bindString(2, value.getShareId());
                stmt.bindLong(3, value.getShareState());
                // The isAdd column is written from getWidgetAdd and read back as the fourth
                // constructor argument in readRows.
                stmt.bindLong(4, value.getWidgetAdd());
            }
        };
        // Each shared statement is compiled once, handed out by acquire and taken back by release.
        this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE widget_state SET shareState = ? WHERE widgetId = ?";
            }
        };
        this.__preparedStmtOfUpdateFlag = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE widget_state SET isAdd = ? WHERE widgetId = ?";
            }
        };
        this.__preparedStmtOfClearByWidgetId = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM widget_state WHERE widgetId = ?";
            }
        };
    }

    @Override
    public void updateWidgetState(final WidgetState widgetState) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfWidgetState.insert(widgetState);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateStatus(final int widgetId, final int status) {
        // status fills shareState. When no row has this widgetId nothing is written, unlike
        // updateWidgetState.
        executeUpdate(__preparedStmtOfUpdateStatus, status, widgetId);
    }

    @Override
    public void updateFlag(final int widgetId, final int flag) {
        // flag fills isAdd; as with updateStatus, nothing is written when no row matches.
        executeUpdate(__preparedStmtOfUpdateFlag, flag, widgetId);
    }

    @Override
    public void clearByWidgetId(final int widgetId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearByWidgetId.acquire();
        // Bound before the transaction starts; the outer finally gives the statement back even if
        // the delete throws.
        _stmt.bindLong(1, widgetId);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClearByWidgetId.release(_stmt);
        }
    }

    // Binds the new value first and the widgetId second, in the order of the statement's ?s.
    private void executeUpdate(final SharedSQLiteStatement statement, final int value, final int widgetId) {
        // Room's check that this blocking call is not made from a coroutine that inherited a
        // suspending transaction's context.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = statement.acquire();
        _stmt.bindLong(1, value);
        _stmt.bindLong(2, widgetId);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the update back.
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // Runs even when executing throws, so an exception does not leave the shared statement
            // acquired.
            statement.release(_stmt);
        }
    }

    @Override
    public Integer getStatusByWidgetId(final int widgetId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT shareState FROM widget_state WHERE widgetId = ?", 1);
        _statement.bindLong(1, widgetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Only one column is selected, hence index 0. null comes back both when no row matches
            // and when shareState is NULL; with several rows, only the first is read.
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                return _cursor.getInt(0);
            }
            return null;
        } finally {
            _cursor.close();
            // The cursor and the query are freed whether or not reading threw.
            _statement.release();
        }
    }

    @Override
    public WidgetState getByWidgetId(final int widgetId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM widget_state WHERE widgetId = ?", 1);
        _statement.bindLong(1, widgetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The query has no LIMIT, so every matching row is read and the first one kept; no
            // match gives null.
            final List<WidgetState> _result = readRows(_cursor);
            return _result.isEmpty() ? null : _result.get(0);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<WidgetState> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM widget_state", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return readRows(_cursor);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private static List<WidgetState> readRows(final Cursor _cursor) {
        // Columns are looked up by name, so a missing one throws IllegalArgumentException.
        final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
        final int _cursorIndexOfShareId = CursorUtil.getColumnIndexOrThrow(_cursor, "shareId");
        final int _cursorIndexOfShareState = CursorUtil.getColumnIndexOrThrow(_cursor, "shareState");
        final int _cursorIndexOfIsAdd = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdd");
        // Sized from the row count; an empty cursor yields an empty list.
        final List<WidgetState> _result = new ArrayList<WidgetState>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            _result.add(new WidgetState(
                    _cursor.getInt(_cursorIndexOfWidgetId),
                    _cursor.getString(_cursorIndexOfShareId),
                    _cursor.getInt(_cursorIndexOfShareState),
                    _cursor.getInt(_cursorIndexOfIsAdd)));
        }
        return _result;
    }

    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed, since every column is an int or a string.
        return Collections.emptyList();
    }
}
