/*
 * Reads and writes rows of the share_widget_state table through one RoomDatabase. The constructor
 * prepares one insertion adapter and three reusable statements: two column updates and one delete.
 * Each write method acquires its statement, binds its values, runs it in its own transaction and
 * releases it in a finally block. Each read borrows a pooled query and maps cursor rows to
 * BrareFenState objects in the column order widget_id, share_id, share_state, widget_visible. Each
 * read then closes its cursor and releases the query. All five operations first refuse to run
 * inside a suspending transaction.
 */
package app.pedometer.data;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BrareFenStateDaoImpl implements BrareFenStateDao {
    /**
     * Shared by every method; each call opens its own transaction or query on it rather than
     * holding one open.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole BrareFenState; OR REPLACE means a row that clashes on a unique key is deleted
     * and the new one inserted instead of the insert failing.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Compiled once and reused; acquire and release must be paired so the next caller gets the
     * cached statement, and a concurrent caller gets a fresh one instead of one already bound.
     */
    private final SharedSQLiteStatement updateShareStateStatement;

    private final SharedSQLiteStatement updateVisibleStatement;

    private final SharedSQLiteStatement deleteStatement;

    public BrareFenStateDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                // The four placeholders follow this column list, so the bind indices below must
                // keep the same order.
                return "INSERT OR REPLACE INTO `share_widget_state` (`widget_id`,`share_id`,`share_state`,`widget_visible`) VALUES (?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (BrareFenState) value);
            }

            // Indices 1 to 4 are widget_id, share_id, share_state, widget_visible; a null share id
            // is bound as SQL NULL because bindString rejects null.
            public void bind(SupportSQLiteStatement stmt, BrareFenState value) {
                stmt.bindLong(1, value.getWidgetId());
                if (value.getShareId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getShareId());
                }
                stmt.bindLong(3, value.getShareState());
                stmt.bindLong(4, value.getWidgetVisible());
            }
        };
        this.updateShareStateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE share_widget_state SET share_state = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.updateVisibleStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE share_widget_state SET widget_visible = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM share_widget_state WHERE widget_id = ?";
                return _query;
            }
        };
    }

    /**
     * Returns the shared immutable empty list from Collections; adding to it throws
     * UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public long insert(final BrareFenState state) {
        // Rejects a call made from inside a suspending transaction before any work starts.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Yields the SQLite row id of the written row, or -1 if the insert failed without
            // throwing; if it throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back.
            final long _result = this.insertAdapter.insertAndReturnId(state);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public BrareFenState findByWidgetId(final int widgetId) {
        final String _sql = "SELECT * FROM share_widget_state WHERE widget_id = ?";
        // Borrows a pooled query object sized for one argument; it is released in finally so it
        // goes back to the pool even when reading fails.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, widgetId);
        this.database.assertNotSuspendingTransaction();
        // Runs with maySort false, so rows are not copied into a separate window, and with no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once before reading; a missing column throws
            // IllegalArgumentException instead of reading the wrong field.
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfShareId = CursorUtil.getColumnIndexOrThrow(_cursor, "share_id");
            final int _cursorIndexOfShareState = CursorUtil.getColumnIndexOrThrow(_cursor, "share_state");
            final int _cursorIndexOfWidgetVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_visible");
            final BrareFenState _result;
            // Only the first matching row is mapped; with no row the method returns null, so
            // callers must handle a widget that has no stored state.
            if (_cursor.moveToFirst()) {
                final int _tmpWidgetId;
                _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
                final String _tmpShareId;
                // A NULL share_id stays null rather than being read through getString.
                if (_cursor.isNull(_cursorIndexOfShareId)) {
                    _tmpShareId = null;
                } else {
                    _tmpShareId = _cursor.getString(_cursorIndexOfShareId);
                }
                final int _tmpShareState;
                _tmpShareState = _cursor.getInt(_cursorIndexOfShareState);
                final int _tmpWidgetVisible;
                _tmpWidgetVisible = _cursor.getInt(_cursorIndexOfWidgetVisible);
                _result = new BrareFenState(_tmpWidgetId, _tmpShareId, _tmpShareState, _tmpWidgetVisible);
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
    public List<BrareFenState> findSharing() {
        // Takes no arguments and keeps only rows whose share_state is 1 or 2; rows with any other
        // value, for example 0 or 3, are left out.
        final String _sql = "SELECT * FROM share_widget_state WHERE share_state = 1 OR share_state = 2";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
            final int _cursorIndexOfShareId = CursorUtil.getColumnIndexOrThrow(_cursor, "share_id");
            final int _cursorIndexOfShareState = CursorUtil.getColumnIndexOrThrow(_cursor, "share_state");
            final int _cursorIndexOfWidgetVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_visible");
            // Pre-sized to the row count; with no matches the result is an empty list, never null.
            final List<BrareFenState> _result = new ArrayList<BrareFenState>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BrareFenState _item;
                final int _tmpWidgetId;
                _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
                final String _tmpShareId;
                if (_cursor.isNull(_cursorIndexOfShareId)) {
                    _tmpShareId = null;
                } else {
                    _tmpShareId = _cursor.getString(_cursorIndexOfShareId);
                }
                final int _tmpShareState;
                _tmpShareState = _cursor.getInt(_cursorIndexOfShareState);
                final int _tmpWidgetVisible;
                _tmpWidgetVisible = _cursor.getInt(_cursorIndexOfWidgetVisible);
                _item = new BrareFenState(_tmpWidgetId, _tmpShareId, _tmpShareState, _tmpWidgetVisible);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int updateShareState(final int widgetId, final int shareState) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateShareStateStatement.acquire();
        int _argIndex = 1;
        // The new share state fills the SET placeholder first and the widget id the WHERE
        // placeholder second, matching the order in the statement text.
        _stmt.bindLong(_argIndex, shareState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, widgetId);
        this.database.beginTransaction();
        try {
            // Number of rows changed; 0 means no row had this widget id, and no row is created in
            // that case.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            // Released only after the transaction ends so the compiled statement is free for the
            // next call.
            this.updateShareStateStatement.release(_stmt);
        }
    }

    @Override
    public int updateWidgetVisible(final int widgetId, final int widgetVisible) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateVisibleStatement.acquire();
        int _argIndex = 1;
        // Same order as updateShareState: the visibility value first, then the widget id for the
        // WHERE clause.
        _stmt.bindLong(_argIndex, widgetVisible);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, widgetId);
        this.database.beginTransaction();
        try {
            // Rows changed, 0 if the widget id is absent; the visibility value is stored as given,
            // with no range check.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateVisibleStatement.release(_stmt);
        }
    }

    @Override
    public int deleteByWidgetId(final int widgetId) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        this.database.beginTransaction();
        try {
            // Number of rows deleted; 0 if no row had this widget id.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }
}
