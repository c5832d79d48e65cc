/*
 * Stores step_timestamp rows, each an optional _id, a step count and a boot_minute, through one
 * RoomDatabase. Inserts go through an OR REPLACE adapter and return the row id. Step counts are
 * changed per boot minute with a reusable statement, and deleteAll empties the table. Reads return
 * the rows inside an inclusive boot-minute window, sorted in ascending order. Each write runs in
 * its own transaction and releases its statement in finally, and the read closes its cursor and
 * releases its pooled query.
 */
package app.pedometer.data;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.StepTimestampInfo;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StepTimestampDaoImpl implements StepTimestampDao {
    private final RoomDatabase database;

    /**
     * Writes all three columns; OR REPLACE deletes a row that clashes on a unique key instead of
     * failing.
     */
    private final EntityInsertionAdapter insertAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Reused by deleteAll; it has no parameters.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    private final SharedSQLiteStatement updateStepsStatement;

    public StepTimestampDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `step_timestamp` (`_id`,`steps`,`boot_minute`) VALUES (?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (StepTimestampInfo) value);
            }

            // A null id is bound as NULL; if _id is an INTEGER PRIMARY KEY, SQLite then assigns a
            // new one.
            public void bind(SupportSQLiteStatement stmt, StepTimestampInfo value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                stmt.bindLong(2, value.getSteps());
                stmt.bindLong(3, value.getBootMinute());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `step_timestamp` SET `_id` = ?,`steps` = ?,`boot_minute` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (StepTimestampInfo) value);
            }

            public void bind(SupportSQLiteStatement stmt, StepTimestampInfo value) {
                // Same binding as the insert, plus the id again as parameter 4 for the WHERE
                // clause; a null id there matches no row.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                stmt.bindLong(2, value.getSteps());
                stmt.bindLong(3, value.getBootMinute());
                if (value.getId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getId());
                }
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM step_timestamp";
                return _query;
            }
        };
        this.updateStepsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches on boot_minute, not _id, so every row stored for that minute gets the
                // new step count.
                final String _query = "UPDATE step_timestamp SET steps = ? WHERE boot_minute = ?";
                return _query;
            }
        };
    }

    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public long insert(final StepTimestampInfo stepTimestampInfo) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the row id of the written row, or -1 if the insert failed without throwing.
            final long _result = this.insertAdapter.insertAndReturnId(stepTimestampInfo);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<StepTimestampInfo> findByBootMinuteRange(final int startBootMinute,
                                                         final int endBootMinute) {
        // Both bounds are inclusive and rows come back in ascending boot_minute order: start 10
        // and end 12 return minutes 10, 11 and 12, while start 12 and end 10 return an empty list.
        final String _sql = "SELECT * FROM step_timestamp WHERE boot_minute >= ? AND boot_minute <= ? ORDER BY boot_minute";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startBootMinute);
        _argIndex = 2;
        _statement.bindLong(_argIndex, endBootMinute);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
            final int _cursorIndexOfBootMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "boot_minute");
            // Sized from the cursor count; the list is never null.
            final List<StepTimestampInfo> _result = new ArrayList<StepTimestampInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StepTimestampInfo _item;
                final Integer _tmpId;
                // _id is nullable, so a NULL stays null rather than being read as 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                final int _tmpSteps;
                _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
                final int _tmpBootMinute;
                _tmpBootMinute = _cursor.getInt(_cursorIndexOfBootMinute);
                // Constructor order is id, steps, boot minute.
                _item = new StepTimestampInfo(_tmpId, _tmpSteps, _tmpBootMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int deleteAll() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // Returns how many rows were removed, 0 on an empty table; the wipe commits only if it
            // returns.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public int updateSteps(final int bootMinute, final int steps) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateStepsStatement.acquire();
        int _argIndex = 1;
        // steps fills the SET placeholder first and bootMinute the WHERE placeholder second;
        // swapping them would write the minute into steps.
        _stmt.bindLong(_argIndex, steps);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, bootMinute);
        this.database.beginTransaction();
        try {
            // Rows changed; 0 when no row has this boot minute, and no row is added in that case.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStepsStatement.release(_stmt);
        }
    }
}
