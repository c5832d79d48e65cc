/*
 * Maps StickerRecord objects to and from rows of the st_record table through Room. The constructor
 * builds every write statement once: two insertion adapters that differ only in their conflict
 * clause, an entity delete keyed on shareId, and shared UPDATE and DELETE statements keyed on
 * shareId or widgetId. The two read methods bind a widgetId into a pooled query and turn the first
 * cursor row into a StickerRecord, or return null when no row matches. Every read and write method
 * checks that it is off the main thread before touching the database that all these statements
 * share.
 */
package app.sticker2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Data access for the st_record table. Each write below follows the same order: assertNotMainThread(),
 * acquire and bind, beginTransaction(), run, setTransactionSuccessful(), then endTransaction() and
 * release in a finally block. setTransactionSuccessful() is reached only when the statement returns
 * without throwing, while endTransaction() and the release always run.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StickerRecordDaoImpl implements StickerDao {
    // The single database that every adapter and statement below was built against. It also
    // supplies the transaction calls and the main-thread check used by each method.
    private final RoomDatabase database;
    // Deletes by entity, but binds only the record's shareId, so every other field of the passed
    // record is ignored.
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    // Each SharedSQLiteStatement hands out a reusable compiled statement through acquire(). Every
    // acquire() must be matched by release() on the same object, which the methods here do in
    // finally blocks.
    private final SharedSQLiteStatement deleteByShareId;
    private final SharedSQLiteStatement deleteByWidgetId;
    // Inserts with OR IGNORE, so a row that conflicts with an existing one is skipped and the
    // stored row keeps its values.
    private final EntityInsertionAdapter insertionAdapter;
    // Same columns and bindings as insertionAdapter, but OR REPLACE removes the conflicting row
    // and writes the new one in its place.
    private final EntityInsertionAdapter insertionAdapterReplace;
    private final SharedSQLiteStatement updateAllByShareId;
    private final SharedSQLiteStatement updateAllByWidgetId;
    // Sets only expressionStickerInfo, whereas its widgetId counterpart also stamps
    // lastUpdateExpressionStickerInfo. The two are not interchangeable.
    private final SharedSQLiteStatement updateExpressionByShareId;
    private final SharedSQLiteStatement updateExpressionByWidgetId;
    // Writes has_permission, use_time and limit_time together, so a caller cannot change one of
    // them alone through this statement.
    private final SharedSQLiteStatement updatePermissionByShareId;
    private final SharedSQLiteStatement updatePermissionByWidgetId;
    private final SharedSQLiteStatement updateTimeDetailByShareId;
    private final SharedSQLiteStatement updateTimeDetailByWidgetId;

    // Only supplies SQL text and binding code for each statement. The SQL of a shared statement is
    // compiled when it is first acquired.
    public StickerRecordDaoImpl(RoomDatabase databaseHolder) {
        this.database = databaseHolder;
        this.insertionAdapter = new EntityInsertionAdapter(databaseHolder) {
            @Override
            protected String createQuery() {
                // The column order here fixes the placeholder indexes 1 to 13 that bindValues
                // uses. Adding or moving a column means changing both this text and every index
                // below, and doing the same in the OR REPLACE adapter.
                return "INSERT OR IGNORE INTO `st_record` (`shareId`,`widgetId`,`expressionStickerInfo`,`timeDetailStickerInfo`,`lastUpdateExpressionStickerInfo`,`lastUpdateTimeDetailStickerInfo`,`use_time`,`limit_time`,`has_permission`,`userId`,`accountId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object obj) {
                bindValues(statement, (StickerRecord) obj);
            }

            // Object-typed fields are checked for null and bound as SQL NULL. Primitive fields
            // (widgetId, use_time, limit_time, timeStamp) are bound directly because they cannot
            // be null.
            public void bindValues(SupportSQLiteStatement statement, StickerRecord stickerRecord) {
                // The null check is needed because Android's bindString rejects a null value with
                // an exception instead of storing NULL.
                if (stickerRecord.getShareId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, stickerRecord.getShareId());
                }
                statement.bindLong(2, stickerRecord.getWidgetId());
                if (stickerRecord.getExpressionStickerInfo() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, stickerRecord.getExpressionStickerInfo());
                }
                if (stickerRecord.getTimeDetailStickerInfo() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, stickerRecord.getTimeDetailStickerInfo());
                }
                if (stickerRecord.getLastUpdateExpressionStickerInfo() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, stickerRecord.getLastUpdateExpressionStickerInfo());
                }
                if (stickerRecord.getLastUpdateTimeDetailStickerInfo() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, stickerRecord.getLastUpdateTimeDetailStickerInfo());
                }
                statement.bindLong(7, stickerRecord.getUseTime());
                statement.bindLong(8, stickerRecord.getLimitTime());
                // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below
                // treat any nonzero value as true.
                statement.bindLong(9, (long) (stickerRecord.hasPermission() ? 1 : 0));
                if (stickerRecord.getUserId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, stickerRecord.getUserId());
                }
                if (stickerRecord.getAccountId() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, stickerRecord.getAccountId());
                }
                statement.bindLong(12, stickerRecord.getTimeStamp());
                if (stickerRecord.getRequestSticker() == null) {
                    statement.bindNull(13);
                } else {
                    // requestSticker is a nullable Integer. A non-null value is unboxed and
                    // widened to long, so 5 is stored as 5 and null stays NULL.
                    statement.bindLong(13, stickerRecord.getRequestSticker().intValue());
                }
            }
        };
        // This binder duplicates the one above line for line. Only the conflict clause in
        // createQuery differs, so a schema change must edit both bodies.
        this.insertionAdapterReplace = new EntityInsertionAdapter(databaseHolder) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `st_record` (`shareId`,`widgetId`,`expressionStickerInfo`,`timeDetailStickerInfo`,`lastUpdateExpressionStickerInfo`,`lastUpdateTimeDetailStickerInfo`,`use_time`,`limit_time`,`has_permission`,`userId`,`accountId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object obj) {
                bindValues(statement, (StickerRecord) obj);
            }

            public void bindValues(SupportSQLiteStatement statement, StickerRecord stickerRecord) {
                if (stickerRecord.getShareId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, stickerRecord.getShareId());
                }
                statement.bindLong(2, stickerRecord.getWidgetId());
                if (stickerRecord.getExpressionStickerInfo() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, stickerRecord.getExpressionStickerInfo());
                }
                if (stickerRecord.getTimeDetailStickerInfo() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, stickerRecord.getTimeDetailStickerInfo());
                }
                if (stickerRecord.getLastUpdateExpressionStickerInfo() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, stickerRecord.getLastUpdateExpressionStickerInfo());
                }
                if (stickerRecord.getLastUpdateTimeDetailStickerInfo() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, stickerRecord.getLastUpdateTimeDetailStickerInfo());
                }
                statement.bindLong(7, stickerRecord.getUseTime());
                statement.bindLong(8, stickerRecord.getLimitTime());
                statement.bindLong(9, (long) (stickerRecord.hasPermission() ? 1 : 0));
                if (stickerRecord.getUserId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, stickerRecord.getUserId());
                }
                if (stickerRecord.getAccountId() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, stickerRecord.getAccountId());
                }
                statement.bindLong(12, stickerRecord.getTimeStamp());
                if (stickerRecord.getRequestSticker() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, stickerRecord.getRequestSticker().intValue());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter(databaseHolder) {
            @Override
            protected String createQuery() {
                // With a null shareId, the WHERE clause becomes shareId = NULL, which is never
                // true in SQL, so such a record deletes nothing.
                return "DELETE FROM `st_record` WHERE `shareId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object obj) {
                bindShareId(statement, (StickerRecord) obj);
            }

            public void bindShareId(SupportSQLiteStatement statement, StickerRecord stickerRecord) {
                if (stickerRecord.getShareId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, stickerRecord.getShareId());
                }
            }
        };
        this.updateExpressionByShareId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Placeholder 1 is the new info and placeholder 2 is the shareId key.
                return "UPDATE st_record SET expressionStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateTimeDetailByShareId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                return "UPDATE st_record SET timeDetailStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateAllByShareId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Placeholders in order: 1 expression info, 2 time-detail info, 3 and 4 their
                // last-update values, 5 shareId.
                return "UPDATE st_record SET expressionStickerInfo = ? , timeDetailStickerInfo = ? , lastUpdateExpressionStickerInfo = ?, lastUpdateTimeDetailStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateExpressionByWidgetId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Placeholders: 1 info, 2 the value for lastUpdateExpressionStickerInfo, 3
                // widgetId. updateExpression binds its arguments in exactly that order.
                return "UPDATE st_record SET expressionStickerInfo = ? , lastUpdateExpressionStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updateTimeDetailByWidgetId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // The same shape as the expression statement, applied to the time-detail column
                // pair. updateTimeDetail binds str, j, i to placeholders 1, 2, 3.
                return "UPDATE st_record SET timeDetailStickerInfo = ? , lastUpdateTimeDetailStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updateAllByWidgetId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Identical SET list to the shareId version; only the key column in WHERE differs.
                return "UPDATE st_record SET expressionStickerInfo = ? , timeDetailStickerInfo = ? , lastUpdateExpressionStickerInfo = ?, lastUpdateTimeDetailStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updatePermissionByShareId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Placeholder 1 takes has_permission as 0 or 1, 2 use_time, 3 limit_time, 4 the
                // shareId key.
                return "UPDATE st_record SET has_permission = ?, use_time= ? , limit_time= ? WHERE shareId = ?";
            }
        };
        this.updatePermissionByWidgetId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Bound by updatePermission as (z ? 1 : 0, j, j2, i).
                return "UPDATE st_record SET has_permission = ?, use_time= ? , limit_time= ? WHERE widgetId = ?";
            }
        };
        this.deleteByShareId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Same effect as deletionAdapter, but takes the key value directly instead of
                // reading it from a record.
                return "DELETE FROM st_record WHERE shareId = ?";
            }
        };
        this.deleteByWidgetId = new SharedSQLiteStatement(databaseHolder) {
            @Override
            protected String createQuery() {
                // Removes every row whose widgetId matches, not just the first, and
                // deleteByWidgetId returns that full count.
                return "DELETE FROM st_record WHERE widgetId = ?";
            }
        };
    }

    // Looks up a row by widgetId and returns null when none exists. Only the first cursor row is
    // read, and the query has no ORDER BY, so if several rows share a widgetId, which one comes
    // back depends on SQLite's row order.
    @Override
    public StickerRecord getByWidgetId(int i) {
        // Takes a pooled query object with one argument slot. It has to go back to the pool
        // through release() in the finally block below.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM st_record WHERE widgetId = ?", 1);
        acquire.bindLong(1, i);
        this.database.assertNotMainThread();
        RoomDatabase databaseHolder = this.database;
        // Holds has_permission as 0 or 1 until construction. For example, a stored value of 2 sets
        // it to 1, which becomes true.
        int i2 = 0;
        // Passes false and null, so the cursor is used without copying and no cancellation signal
        // is supplied.
        Cursor query = DBUtil.query(databaseHolder, acquire, false, null);
        try {
            // Columns are located by name, so the order of SELECT * does not matter. A missing
            // column throws before any row is read.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "expressionStickerInfo");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "timeDetailStickerInfo");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "lastUpdateExpressionStickerInfo");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "lastUpdateTimeDetailStickerInfo");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "use_time");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "limit_time");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "has_permission");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "accountId");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            StickerRecord stickerRecord = null;
            // moveToFirst() is false on an empty result, which leaves stickerRecord null.
            if (query.moveToFirst()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                // widgetId, use_time, limit_time and timeStamp are read with no null check, unlike
                // the boxed columns around them.
                int i3 = query.getInt(columnIndexOrThrow2);
                String string2 = query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3);
                String string3 = query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4);
                // The last-update columns become a boxed null rather than 0, so an absent value
                // stays distinguishable from a stored zero.
                Long valueOf = query.isNull(columnIndexOrThrow5) ? null : Long.valueOf(query.getLong(columnIndexOrThrow5));
                Long valueOf2 = query.isNull(columnIndexOrThrow6) ? null : Long.valueOf(query.getLong(columnIndexOrThrow6));
                long j = query.getLong(columnIndexOrThrow7);
                long j2 = query.getLong(columnIndexOrThrow8);
                if (query.getInt(columnIndexOrThrow9) != 0) {
                    i2 = 1;
                }
                String string4 = query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10);
                String string5 = query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11);
                long j3 = query.getLong(columnIndexOrThrow12);
                Integer valueOf3 = query.isNull(columnIndexOrThrow13) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow13));
                // The arguments follow the table's column order, with the permission flag turned
                // back into a boolean.
                stickerRecord = new StickerRecord(string, i3, string2, string3, valueOf, valueOf2, j, j2, i2 != 0, string4, string5, j3, valueOf3);
            }
            return stickerRecord;
        } finally {
            // Closes the cursor and returns the query to the pool whether the method returns
            // normally or throws.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns the count of deleted rows. That count is 0 when no row has this widgetId.
     */
    @Override
    public int deleteByWidgetId(int i) {
        this.database.assertNotMainThread();
        SupportSQLiteStatement acquire = this.deleteByWidgetId.acquire();
        acquire.bindLong(1, i);
        this.database.beginTransaction();
        try {
            int o = acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return o;
        } finally {
            this.database.endTransaction();
            this.deleteByWidgetId.release(acquire);
        }
    }

    // Sets timeDetailStickerInfo to str and lastUpdateTimeDetailStickerInfo to j on every row with
    // widgetId i. It returns how many rows changed, which is 0 when none match.
    @Override
    public int updateTimeDetail(int i, String str, long j) {
        this.database.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateTimeDetailByWidgetId.acquire();
        // A null str clears the column to NULL, because bindString cannot take null.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        acquire.bindLong(2, j);
        // The widgetId key goes last because it fills the WHERE placeholder that follows the two
        // SET values.
        acquire.bindLong(3, i);
        this.database.beginTransaction();
        try {
            int o = acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return o;
        } finally {
            this.database.endTransaction();
            this.updateTimeDetailByWidgetId.release(acquire);
        }
    }

    // Works like updateTimeDetail but on the expression pair. For example, updateExpression(4,
    // "x", 100) sets expressionStickerInfo to "x" and lastUpdateExpressionStickerInfo to 100 where
    // widgetId = 4.
    @Override
    public int updateExpression(int i, String str, long j) {
        this.database.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateExpressionByWidgetId.acquire();
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        acquire.bindLong(2, j);
        acquire.bindLong(3, i);
        this.database.beginTransaction();
        try {
            int o = acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return o;
        } finally {
            this.database.endTransaction();
            this.updateExpressionByWidgetId.release(acquire);
        }
    }

    // No type converters are needed because every column maps straight to a SQLite string, integer
    // or NULL. The raw EMPTY_LIST is what the class-level unchecked suppression covers.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.EMPTY_LIST;
    }

    /**
     * The insert runs inside a transaction like the other writes, and the new row id is
     * returned unchanged.
     */
    @Override
    public long insertIgnore(StickerRecord stickerRecord) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // Goes through the OR IGNORE adapter, which acquires and releases its own statement,
            // so this method has no release step of its own.
            long insert = this.insertionAdapter.insertAndReturnId(stickerRecord);
            this.database.setTransactionSuccessful();
            return insert;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Unlike the other per-widget writes, the affected-row count is discarded. Callers
     * cannot tell whether any row matched.
     */
    @Override
    public void updatePermission(int i, boolean z, long j, long j2) {
        this.database.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updatePermissionByWidgetId.acquire();
        // For example, updatePermission(7, true, 30, 60) binds 1, 30, 60, 7, giving has_permission
        // = 1, use_time = 30 and limit_time = 60 for widgetId 7.
        acquire.bindLong(1, (long) (z ? 1 : 0));
        acquire.bindLong(2, j);
        acquire.bindLong(3, j2);
        acquire.bindLong(4, i);
        this.database.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updatePermissionByWidgetId.release(acquire);
        }
    }

    // Runs the same query with the same mapping as getByWidgetId. A column change has to be copied
    // into both methods or they will diverge.
    @Override
    public StickerRecord loadByWidgetId(int i) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM st_record WHERE widgetId = ?", 1);
        acquire.bindLong(1, i);
        this.database.assertNotMainThread();
        RoomDatabase databaseHolder = this.database;
        // Permission flag held as an int, set to 1 below only when the stored value is nonzero.
        int i2 = 0;
        Cursor query = DBUtil.query(databaseHolder, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "expressionStickerInfo");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "timeDetailStickerInfo");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "lastUpdateExpressionStickerInfo");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "lastUpdateTimeDetailStickerInfo");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "use_time");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "limit_time");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "has_permission");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "accountId");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            StickerRecord stickerRecord = null;
            // An empty result skips construction, so the method returns null instead of throwing.
            if (query.moveToFirst()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                int i3 = query.getInt(columnIndexOrThrow2);
                String string2 = query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3);
                String string3 = query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4);
                Long valueOf = query.isNull(columnIndexOrThrow5) ? null : Long.valueOf(query.getLong(columnIndexOrThrow5));
                Long valueOf2 = query.isNull(columnIndexOrThrow6) ? null : Long.valueOf(query.getLong(columnIndexOrThrow6));
                long j = query.getLong(columnIndexOrThrow7);
                long j2 = query.getLong(columnIndexOrThrow8);
                if (query.getInt(columnIndexOrThrow9) != 0) {
                    i2 = 1;
                }
                String string4 = query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10);
                String string5 = query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11);
                long j3 = query.getLong(columnIndexOrThrow12);
                // requestSticker is read back as an Integer, mirroring the long written by the
                // insertion adapters, and NULL stays null.
                Integer valueOf3 = query.isNull(columnIndexOrThrow13) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow13));
                stickerRecord = new StickerRecord(string, i3, string2, string3, valueOf, valueOf2, j, j2, i2 != 0, string4, string5, j3, valueOf3);
            }
            // Only the first matching row is ever turned into a record. Any further rows with the
            // same widgetId are ignored.
            return stickerRecord;
        } finally {
            // Runs on every exit, so both the cursor and the pooled query are given back even when
            // column lookup throws.
            query.close();
            acquire.release();
        }
    }
}
