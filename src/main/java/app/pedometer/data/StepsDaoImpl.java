/*
 * Stores steps records through one RoomDatabase; each holds an _id, start and end times with
 * optional time-zone strings, and a step count. Inserts replace clashing rows and treat an id of 0
 * as no id. Updates rewrite a whole row by _id and abort on a constraint clash. The range read and
 * the range delete apply the same rule: a row counts only when it lies wholly between the two
 * bounds. Each write runs in its own transaction, and the read closes its cursor and releases its
 * pooled query in finally.
 */
package app.pedometer.data;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.StepsInfo;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StepsDaoImpl implements StepsDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertAdapter;

    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    /**
     * Rewrites every column of the row with the entity's _id; OR ABORT makes a unique-key clash
     * throw and roll back instead of replacing the other row.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Reused by deleteInRange; binds start first, then end.
     */
    private final SharedSQLiteStatement deleteInRangeStatement;

    public StepsDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a record with id 0 gets a fresh id
                // if _id is an INTEGER PRIMARY KEY; a nonzero id such as 7 is written as 7 and
                // replaces a clashing row.
                return "INSERT OR REPLACE INTO `steps` (`_id`,`start_time`,`start_timezone`,`end_time`,`end_timezone`,`steps`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            // The id is a primitive and is bound directly, so the SQL, not this code, maps 0 to
            // NULL; null time-zone strings are bound as NULL.
            public void bind(SupportSQLiteStatement stmt, StepsInfo value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getStartTime());
                if (value.getStartTimeZone() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getStartTimeZone());
                }
                stmt.bindLong(4, value.getEndTime());
                if (value.getEndTimezone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getEndTimezone());
                }
                stmt.bindLong(6, value.getSteps());
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `steps` WHERE `_id` = ?";
            }

            // Binds the entity's id to the statement parameter.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            public void bind(SupportSQLiteStatement stmt, StepsInfo value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `steps` SET `_id` = ?,`start_time` = ?,`start_timezone` = ?,`end_time` = ?,`end_timezone` = ?,`steps` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            public void bind(SupportSQLiteStatement stmt, StepsInfo value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getStartTime());
                if (value.getStartTimeZone() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getStartTimeZone());
                }
                stmt.bindLong(4, value.getEndTime());
                if (value.getEndTimezone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getEndTimezone());
                }
                stmt.bindLong(6, value.getSteps());
                // The id is bound again for the WHERE clause without the nullif mapping, so an id
                // of 0 matches only a row whose _id really is 0.
                stmt.bindLong(7, value.getId());
            }
        };
        this.deleteInRangeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Same bounds rule as findInRange: only rows with start_time >= start and end_time
                // <= end are deleted, and a row that crosses either bound is kept.
                final String _query = "DELETE FROM steps WHERE start_time >= ? AND end_time <= ?";
                return _query;
            }
        };
    }

    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void insert(final StepsInfo daily) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The adapter's insert discards the new row id; the transaction commits only if the
            // insert returns.
            this.insertAdapter.insert(daily);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<StepsInfo> findInRange(final long start, final long end) {
        // Selects rows wholly inside the range: with start 1000 and end 2000, a row from 1200 to
        // 1800 matches but one from 900 to 1500 or from 1500 to 2100 does not; there is no ORDER
        // BY, so the order is whatever SQLite returns.
        final String _sql = "SELECT * FROM steps WHERE start_time >= ? AND end_time <= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, start);
        _argIndex = 2;
        _statement.bindLong(_argIndex, end);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
            final int _cursorIndexOfStartTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timezone");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
            final int _cursorIndexOfEndTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timezone");
            final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
            // Sized from the cursor count; with no matches the result is an empty list.
            final List<StepsInfo> _result = new ArrayList<StepsInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StepsInfo _item;
                final int _tmpId;
                // _id is read as a primitive int with no NULL check, unlike the two time-zone
                // columns.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpStartTime;
                _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                final String _tmpStartTimeZone;
                if (_cursor.isNull(_cursorIndexOfStartTimeZone)) {
                    _tmpStartTimeZone = null;
                } else {
                    _tmpStartTimeZone = _cursor.getString(_cursorIndexOfStartTimeZone);
                }
                final long _tmpEndTime;
                _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
                final String _tmpEndTimezone;
                if (_cursor.isNull(_cursorIndexOfEndTimezone)) {
                    _tmpEndTimezone = null;
                } else {
                    _tmpEndTimezone = _cursor.getString(_cursorIndexOfEndTimezone);
                }
                final long _tmpSteps;
                // steps, like both times, is read as a long.
                _tmpSteps = _cursor.getLong(_cursorIndexOfSteps);
                // Arguments follow the column order: id, start time, start zone, end time, end
                // zone, steps.
                _item = new StepsInfo(_tmpId, _tmpStartTime, _tmpStartTimeZone, _tmpEndTime, _tmpEndTimezone, _tmpSteps);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteInRange(final long start, final long end) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteInRangeStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, start);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, end);
        this.database.beginTransaction();
        try {
            // The deleted-row count is dropped, so the caller gets no count of removed rows.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteInRangeStatement.release(_stmt);
        }
    }

    @Override
    public void update(final StepsInfo stepsInfo) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle returns the changed-row count, which is dropped here; an _id that matches no
            // row changes nothing without an error, while a unique clash throws under OR ABORT and
            // rolls back.
            this.updateAdapter.handle(stepsInfo);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
