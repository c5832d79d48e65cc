/*
 * Runs the countdown DAO's statements against the countdown table through Room. Writes go through
 * two adapters and one shared delete statement, each wrapped in its own transaction that commits
 * only if the statement finishes. Reads run a cursor through readCountdowns, which getAll and the
 * getById flow share. bindColumns is the one place that maps a CountdownData to parameters 1 to
 * 11, so insert and update keep the same column order.
 */
package dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltato.hearthstone.countdown.bean.CountdownData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * CountdownDao over the countdown table, in the form Room generates.
 */
public final class CountdownDao_Impl implements CountdownDao {
    private final RoomDatabase __db;

    /**
     * Bound by bindColumns. INSERT OR REPLACE deletes any row that conflicts on a key or unique
     * constraint before inserting the new one.
     */
    private final EntityInsertionAdapter<CountdownData> __insertionAdapterOfCountdownData;

    private final EntityDeletionOrUpdateAdapter<CountdownData> __updateAdapterOfCountdownData;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public CountdownDao_Impl(@NonNull RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCountdownData = new EntityInsertionAdapter<CountdownData>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `countdown` (`id`,`widgetId`,`createDate`,`eventName`,`date`,`formats`,`recurring`,`shape`,`isDateDisplayedOnWidget`,`isCountUp`,`isReminderOn`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull CountdownData entity) {
                bindColumns(statement, entity);
            }
        };
        this.__updateAdapterOfCountdownData = new EntityDeletionOrUpdateAdapter<CountdownData>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // OR ABORT undoes this statement's changes on a constraint violation; matching no
                // row is not an error.
                return "UPDATE OR ABORT `countdown` SET `id` = ?,`widgetId` = ?,`createDate` = ?,`eventName` = ?,`date` = ?,`formats` = ?,`recurring` = ?,`shape` = ?,`isDateDisplayedOnWidget` = ?,`isCountUp` = ?,`isReminderOn` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull CountdownData entity) {
                bindColumns(statement, entity);
                // Parameter 12 feeds WHERE id = ?. A null id binds NULL, which equals no row in
                // SQL, so such an update changes nothing.
                if (entity.getId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, entity.getId());
                }
            }
        };
        // One compiled statement is reused across calls: acquire hands it out and release makes it
        // available again.
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM countdown WHERE widgetId = ?";
            }
        };
    }

    /**
     * The parameter order must match the column list in both createQuery strings. Booleans are
     * stored as 1 or 0, and a null id binds NULL.
     */
    private static void bindColumns(SupportSQLiteStatement statement, CountdownData entity) {
        if (entity.getId() == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, entity.getId());
        }
        statement.bindLong(2, entity.getWidgetId());
        statement.bindLong(3, entity.getCreateDate());
        statement.bindString(4, entity.getEventName());
        statement.bindLong(5, entity.getDate());
        statement.bindLong(6, entity.getFormats());
        statement.bindLong(7, entity.getRecurring());
        statement.bindLong(8, entity.getShape());
        statement.bindLong(9, entity.isDateDisplayedOnWidget() ? 1 : 0);
        statement.bindLong(10, entity.isCountUp() ? 1 : 0);
        statement.bindLong(11, entity.isReminderOn() ? 1 : 0);
    }

    @Override
    public void insert(CountdownData countdown) {
        // Room's check that this blocking call is not made from a coroutine that inherited a
        // suspending transaction's context.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfCountdownData.insert(countdown);
            // Without this mark, endTransaction rolls the insert back, so an exception from insert
            // leaves the table unchanged.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(CountdownData countdown) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed, which is dropped here, so a missing id is
            // not reported.
            __updateAdapterOfCountdownData.handle(countdown);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(int widgetId) {
        __db.assertNotSuspendingTransaction();
        // The statement is bound before the transaction starts, and the outer finally makes it
        // available again even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        _stmt.bindLong(1, widgetId);
        try {
            __db.beginTransaction();
            try {
                // Deleting a widget id that has no rows changes nothing and raises no error.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<CountdownData> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM countdown", 0);
        __db.assertNotSuspendingTransaction();
        // false runs the query without copying the cursor, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return readCountdowns(_cursor);
        } finally {
            // Both the cursor and the statement are freed whether or not reading threw.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flow<CountdownData> getById(int widgetId) {
        // Acquired and bound once; every run of the flow's callable reuses it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM countdown WHERE widgetId = ? LIMIT 1", 1);
        _statement.bindLong(1, widgetId);
        // The flow reruns call whenever Room marks the countdown table as changed, and emits each
        // result. false means the query runs outside a transaction.
        return CoroutinesRoom.createFlow(__db, false, new String[]{"countdown"}, new Callable<CountdownData>() {
            @Override
            public CountdownData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<CountdownData> _result = readCountdowns(_cursor);
                    // LIMIT 1 keeps at most one row, so an empty list becomes null.
                    return _result.isEmpty() ? null : _result.get(0);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only when the callable is garbage-collected, because every rerun of the
                // flow needs the statement.
                _statement.release();
            }
        });
    }

    private static List<CountdownData> readCountdowns(Cursor _cursor) {
        // Indices are looked up once by name, so the column order of SELECT * does not matter; a
        // missing column throws IllegalArgumentException.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
        final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createDate");
        final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfFormats = CursorUtil.getColumnIndexOrThrow(_cursor, "formats");
        final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
        final int _cursorIndexOfShape = CursorUtil.getColumnIndexOrThrow(_cursor, "shape");
        final int _cursorIndexOfIsDateDisplayedOnWidget = CursorUtil.getColumnIndexOrThrow(_cursor, "isDateDisplayedOnWidget");
        final int _cursorIndexOfIsCountUp = CursorUtil.getColumnIndexOrThrow(_cursor, "isCountUp");
        final int _cursorIndexOfIsReminderOn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReminderOn");
        // Sized from the row count so the list does not grow while filling; an empty cursor gives
        // an empty list.
        final List<CountdownData> _result = new ArrayList<CountdownData>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            // A NULL id stays null. The three flag columns map any non-zero value to true, so 1
            // gives true and 0 gives false.
            _result.add(new CountdownData(
                    _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId),
                    _cursor.getInt(_cursorIndexOfWidgetId),
                    _cursor.getLong(_cursorIndexOfCreateDate),
                    _cursor.getString(_cursorIndexOfEventName),
                    _cursor.getLong(_cursorIndexOfDate),
                    _cursor.getInt(_cursorIndexOfFormats),
                    _cursor.getInt(_cursorIndexOfRecurring),
                    _cursor.getInt(_cursorIndexOfShape),
                    _cursor.getInt(_cursorIndexOfIsDateDisplayedOnWidget) != 0,
                    _cursor.getInt(_cursorIndexOfIsCountUp) != 0,
                    _cursor.getInt(_cursorIndexOfIsReminderOn) != 0));
        }
        return _result;
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed, since every column is a number or a string.
        return Collections.emptyList();
    }
}
