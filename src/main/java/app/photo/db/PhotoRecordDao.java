/*
 * Writes, updates, deletes and reads SharePhotoRecord rows in the photos_record table through
 * Room's low-level statement and cursor APIs. Writes go through one of three paths: two insertion
 * adapters (one ignores conflicts, one replaces), pooled SharedSQLiteStatement objects built once
 * in the constructor, or a private execute helper that compiles a new statement per call. Each of
 * these paths runs the write inside a transaction on the shared RoomDatabase. Reads acquire a
 * pooled RoomSQLiteQuery, bind it by position and run it through DBUtil.query, then turn cursor
 * rows into SharePhotoRecord objects or single strings, closing the cursor and releasing the query
 * in finally. Most methods assert that they are off the main thread before touching the database.
 */
package app.photo.db;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import android.content.Context;
import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps SharePhotoRecord to the photos_record table. Every write goes between beginTransaction() and endTransaction(), and setTransactionSuccessful()
 * is called only once the work has succeeded. Column names in the SQL strings, the bind positions
 * and the names read back must stay in step.
 */
public final class PhotoRecordDao implements SharePhotoDao {
    /**
     * The one RoomDatabase that every adapter and shared statement is built on; all transactions
     * in this class begin and end on it, so a caller's own open transaction on the same database
     * encloses these writes.
     */
    private final RoomDatabase __db;
    /**
     * Insertion adapter using INSERT OR IGNORE: when a constraint conflict occurs, the existing
     * row is left as it was and nothing is written. Used only by insertRecord.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSharePhotoRecord;
    /**
     * Insertion adapter using INSERT OR REPLACE: a conflicting row is removed and the new record
     * is written in its place. Used only by replaceRecord. It binds the same 13 columns in the
     * same order as the adapter above.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSharePhotoRecord_1;
    /**
     * Deletion adapter keyed on fileKey alone, so one delete removes every row carrying that
     * fileKey, whatever its shareId or widgetId.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSharePhotoRecord;
    /**
     * Each SharedSQLiteStatement field holds one fixed SQL string. acquire() hands out a compiled
     * statement and release() returns it for reuse, so every use below pairs the two, with
     * release() in finally.
     */
    private final SharedSQLiteStatement updateStatusStatement;
    private final SharedSQLiteStatement updateStickerStatement;
    private final SharedSQLiteStatement updateRequestStickerStatement;
    private final SharedSQLiteStatement updateStatusPathStatement;
    private final SharedSQLiteStatement updateImageIdStatement;
    private final SharedSQLiteStatement updateImageUriStatement;
    private final SharedSQLiteStatement deleteByShareFileStatement;
    private final SharedSQLiteStatement deleteByWidgetStatement;

    /**
     * Returns Collections.emptyList(), which is immutable: callers that try to add to the result
     * get UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    /**
     * Builds every adapter and shared statement up front on the given database. No SQL is executed
     * here; each createQuery() only supplies the text that the adapter or statement compiles when
     * it is used.
     */
    public PhotoRecordDao(RoomDatabase databaseHolder) {
        this.__db = databaseHolder;
        this.__insertionAdapterOfSharePhotoRecord = new EntityInsertionAdapter(databaseHolder) {
            @Override
            public String createQuery() {
                // The column order in this string fixes the bind positions used by bindRecord:
                // fileKey=1, shareId=2, widgetId=3, s3region=4, filePath=5, imageUri=6,
                // stickerInfo=7, imageId=8, dataSource=9, status=10, userId=11, timeStamp=12,
                // requestSticker=13. Adding a column means changing the list, the ? count and
                // every index together.
                return "INSERT OR IGNORE INTO `photos_record` (`fileKey`,`shareId`,`widgetId`,`s3region`,`filePath`,`imageUri`,`stickerInfo`,`imageId`,`dataSource`,`status`,`userId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement sqlStatement, Object record) {
                // The record arrives as Object because the adapter is used as a raw type; the cast
                // throws ClassCastException for anything that is not a SharePhotoRecord.
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            public void bindRecord(SupportSQLiteStatement sqlStatement, SharePhotoRecord sharePhotoRecord) {
                // Each nullable text field binds SQL NULL through bindNull instead of passing a Java
                // null. widgetId, dataSource and timeStamp are bound with bindLong without any null
                // check.
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.bindNull(1);
                } else {
                    sqlStatement.bindString(1, sharePhotoRecord.getFileKey());
                }
                if (sharePhotoRecord.getShareId() == null) {
                    sqlStatement.bindNull(2);
                } else {
                    sqlStatement.bindString(2, sharePhotoRecord.getShareId());
                }
                sqlStatement.bindLong(3, sharePhotoRecord.getWidgetId());
                if (sharePhotoRecord.getS3region() == null) {
                    sqlStatement.bindNull(4);
                } else {
                    sqlStatement.bindString(4, sharePhotoRecord.getS3region());
                }
                // The filePath column is filled from getLocalFilePath(), and the imageUri column
                // at position 6 from getLocalImageUri().
                if (sharePhotoRecord.getLocalFilePath() == null) {
                    sqlStatement.bindNull(5);
                } else {
                    sqlStatement.bindString(5, sharePhotoRecord.getLocalFilePath());
                }
                if (sharePhotoRecord.getLocalImageUri() == null) {
                    sqlStatement.bindNull(6);
                } else {
                    sqlStatement.bindString(6, sharePhotoRecord.getLocalImageUri());
                }
                if (sharePhotoRecord.getStickerInfo() == null) {
                    sqlStatement.bindNull(7);
                } else {
                    sqlStatement.bindString(7, sharePhotoRecord.getStickerInfo());
                }
                if (sharePhotoRecord.getImageId() == null) {
                    sqlStatement.bindNull(8);
                } else {
                    sqlStatement.bindString(8, sharePhotoRecord.getImageId());
                }
                sqlStatement.bindLong(9, sharePhotoRecord.getDataSource());
                if (sharePhotoRecord.getStatus() == null) {
                    sqlStatement.bindNull(10);
                } else {
                    // status is stored as a plain integer, so an Integer of 4 becomes SQL 4;
                    // getUploadStatus later maps these stored values.
                    sqlStatement.bindLong(10, sharePhotoRecord.getStatus().intValue());
                }
                if (sharePhotoRecord.getUserId() == null) {
                    sqlStatement.bindNull(11);
                } else {
                    sqlStatement.bindString(11, sharePhotoRecord.getUserId());
                }
                // timeStamp is the column that the later reads sort on (ORDER BY timeStamp DESC)
                // when they pick the newest row.
                sqlStatement.bindLong(12, sharePhotoRecord.getTimestamp());
                if (sharePhotoRecord.getNeedRequestSticker() == null) {
                    sqlStatement.bindNull(13);
                } else {
                    // requestSticker is stored as an integer; getUploadStatus compares it with 0
                    // and 1.
                    sqlStatement.bindLong(13, sharePhotoRecord.getNeedRequestSticker().intValue());
                }
            }
        };
        this.__insertionAdapterOfSharePhotoRecord_1 = new EntityInsertionAdapter(databaseHolder) {
            @Override
            public String createQuery() {
                // Same column list and placeholder count as the ignore adapter. With REPLACE, the
                // old row's values are not merged: all 13 columns of the resulting row come from
                // the new record.
                return "INSERT OR REPLACE INTO `photos_record` (`fileKey`,`shareId`,`widgetId`,`s3region`,`filePath`,`imageUri`,`stickerInfo`,`imageId`,`dataSource`,`status`,`userId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement sqlStatement, Object record) {
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            // Copy of the ignore adapter's binder. Any change to bind order there must be repeated
            // here, or replaceRecord writes values into the wrong columns.
            public void bindRecord(SupportSQLiteStatement sqlStatement, SharePhotoRecord sharePhotoRecord) {
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.bindNull(1);
                } else {
                    sqlStatement.bindString(1, sharePhotoRecord.getFileKey());
                }
                if (sharePhotoRecord.getShareId() == null) {
                    sqlStatement.bindNull(2);
                } else {
                    sqlStatement.bindString(2, sharePhotoRecord.getShareId());
                }
                sqlStatement.bindLong(3, sharePhotoRecord.getWidgetId());
                if (sharePhotoRecord.getS3region() == null) {
                    sqlStatement.bindNull(4);
                } else {
                    sqlStatement.bindString(4, sharePhotoRecord.getS3region());
                }
                if (sharePhotoRecord.getLocalFilePath() == null) {
                    sqlStatement.bindNull(5);
                } else {
                    sqlStatement.bindString(5, sharePhotoRecord.getLocalFilePath());
                }
                if (sharePhotoRecord.getLocalImageUri() == null) {
                    sqlStatement.bindNull(6);
                } else {
                    sqlStatement.bindString(6, sharePhotoRecord.getLocalImageUri());
                }
                if (sharePhotoRecord.getStickerInfo() == null) {
                    sqlStatement.bindNull(7);
                } else {
                    sqlStatement.bindString(7, sharePhotoRecord.getStickerInfo());
                }
                if (sharePhotoRecord.getImageId() == null) {
                    sqlStatement.bindNull(8);
                } else {
                    sqlStatement.bindString(8, sharePhotoRecord.getImageId());
                }
                sqlStatement.bindLong(9, sharePhotoRecord.getDataSource());
                if (sharePhotoRecord.getStatus() == null) {
                    sqlStatement.bindNull(10);
                } else {
                    sqlStatement.bindLong(10, sharePhotoRecord.getStatus().intValue());
                }
                if (sharePhotoRecord.getUserId() == null) {
                    sqlStatement.bindNull(11);
                } else {
                    sqlStatement.bindString(11, sharePhotoRecord.getUserId());
                }
                sqlStatement.bindLong(12, sharePhotoRecord.getTimestamp());
                if (sharePhotoRecord.getNeedRequestSticker() == null) {
                    sqlStatement.bindNull(13);
                } else {
                    sqlStatement.bindLong(13, sharePhotoRecord.getNeedRequestSticker().intValue());
                }
            }
        };
        this.__deletionAdapterOfSharePhotoRecord = new EntityDeletionOrUpdateAdapter(databaseHolder) {
            @Override
            public String createQuery() {
                // Only fileKey is bound, at position 1; a record with a null fileKey binds NULL,
                // and since "= NULL" matches nothing, no row is deleted.
                return "DELETE FROM `photos_record` WHERE `fileKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement sqlStatement, Object record) {
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            public void bindRecord(SupportSQLiteStatement sqlStatement, SharePhotoRecord sharePhotoRecord) {
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.bindNull(1);
                } else {
                    sqlStatement.bindString(1, sharePhotoRecord.getFileKey());
                }
            }
        };
        // Binds status=1, shareId=2, fileKey=3. Used by getWidgetStatus, which therefore changes
        // status rather than reading it.
        this.updateStatusStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET status = ? WHERE shareId = ? AND fileKey = ?";
            }
        };
        // Binds stickerInfo=1, requestSticker=2, imageId=3. Every row sharing the imageId is
        // changed. Used by updateStickerInfo.
        this.updateStickerStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET stickerInfo = ?, requestSticker = ? WHERE imageId = ?";
            }
        };
        // Binds requestSticker=1, fileKey=2. Used by getStatusForWidget, which updates every row
        // with that fileKey.
        this.updateRequestStickerStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET requestSticker = ? WHERE fileKey = ?";
            }
        };
        // Binds status=1, filePath=2, shareId=3, fileKey=4. Used by updateFilePath.
        this.updateStatusPathStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET status = ?, filePath = ? WHERE shareId = ? AND fileKey = ?";
            }
        };
        // The WHERE clause takes fileKey at position 3 and shareId at 4, the reverse of the
        // share/file pair in the other statements; updateImageId binds to match this order.
        this.updateImageIdStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET imageId = ?, status = ? WHERE fileKey = ? AND shareId = ?";
            }
        };
        // Matches rows on shareId and filePath, not fileKey. Used by updateFileUri.
        this.updateImageUriStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "UPDATE photos_record SET imageUri = ? WHERE shareId = ? AND filePath = ?";
            }
        };
        // Binds shareId=1, fileKey=2. Used by getDataSourceByShareAndKey.
        this.deleteByShareFileStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "DELETE FROM photos_record WHERE shareId = ? AND fileKey = ?";
            }
        };
        // Binds widgetId=1. Used by countRecordsByWidgetId.
        this.deleteByWidgetStatement = new SharedSQLiteStatement(databaseHolder) {
            @Override
            public String createQuery() {
                return "DELETE FROM photos_record WHERE widgetId = ?";
            }
        };
    }

    @Override
    public long insertRecord(SharePhotoRecord sharePhotoRecord) {
        // Writes follow a fixed order: assertNotMainThread(), then beginTransaction(), then the work, then setTransactionSuccessful(). endTransaction() sits in
        // finally, so it runs both on success and on exception. setTransactionSuccessful() must stay after the work and
        // before the value leaves the try block, so that a failed write never reaches it.
        this.__db.assertNotMainThread();
        this.__db.beginTransaction();
        try {
            // insertAndReturnId returns the row id of the inserted row. Under INSERT OR IGNORE,
            // when the row is skipped because of a conflict, SQLite reports -1, so callers can
            // check for that value.
            long insertAndReturnId = this.__insertionAdapterOfSharePhotoRecord.insertAndReturnId(sharePhotoRecord);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public long replaceRecord(SharePhotoRecord sharePhotoRecord) {
        this.__db.assertNotMainThread();
        this.__db.beginTransaction();
        try {
            // The returned id is that of the row just written by the replace, not necessarily the
            // id of the row it displaced.
            long insertAndReturnId = this.__insertionAdapterOfSharePhotoRecord_1.insertAndReturnId(sharePhotoRecord);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * The result of executeUpdateDelete() is dropped, so callers cannot learn whether any row matched shareId and
     * fileKey.
     */
    @Override
    public void updateFilePath(String shareId, String fileKey, String filePath, int status) {
        this.__db.assertNotMainThread();
        // The object from acquire() is bound before beginTransaction(), and in finally it is passed to release() on every
        // path, after endTransaction(). Each acquire() here is matched by exactly one release() on the same statement
        // field.
        SupportSQLiteStatement acquire = this.updateStatusPathStatement.acquire();
        // Bind positions follow the SQL: status first, then filePath, shareId and fileKey. A null
        // string binds SQL NULL, so a null shareId or fileKey leaves every row unchanged.
        acquire.bindLong(1, status);
        if (filePath == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, filePath);
        }
        if (shareId == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, shareId);
        }
        if (fileKey == null) {
            acquire.bindNull(4);
        } else {
            acquire.bindString(4, fileKey);
        }
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // The statement goes back to the pool only after the transaction has ended, so it is
            // never reused while the transaction is still open.
            this.updateStatusPathStatement.release(acquire);
        }
    }

    @Override
    public void updateImageId(String fileKey, String shareId, String imageId, int status) {
        this.__db.assertNotMainThread();
        // Binds imageId=1, status=2, fileKey=3, shareId=4. The method's parameter order (fileKey,
        // shareId, ...) differs from the bind order, which follows the SQL.
        SupportSQLiteStatement acquire = this.updateImageIdStatement.acquire();
        if (imageId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, imageId);
        }
        acquire.bindLong(2, status);
        if (fileKey == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, fileKey);
        }
        if (shareId == null) {
            acquire.bindNull(4);
        } else {
            acquire.bindString(4, shareId);
        }
        this.__db.beginTransaction();
        try {
            // The row count is discarded here as in updateFilePath, so no match and one match look
            // the same to the caller.
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.updateImageIdStatement.release(acquire);
        }
    }

    /**
     * The value from executeUpdateDelete() is returned unchanged. A null shareId or filePath matches no row.
     */
    @Override
    public int updateFileUri(String shareId, String filePath, String imageUri) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateImageUriStatement.acquire();
        if (imageUri == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, imageUri);
        }
        if (shareId == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, shareId);
        }
        if (filePath == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, filePath);
        }
        this.__db.beginTransaction();
        try {
            // The count of rows whose imageUri was set. For example, 0 means no row had that
            // shareId and filePath, and 2 means two rows shared them.
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.updateImageUriStatement.release(acquire);
        }
    }

    /**
     * Although named as a read, this runs the DELETE on shareId and fileKey: rows matching both
     * are removed and the value from executeUpdateDelete() is returned as is. A null shareId or fileKey binds SQL
     * NULL, and "= NULL" matches no row in SQL, so nothing is deleted.
     */
    @Override
    public int getDataSourceByShareAndKey(String shareId, String fileKey) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.deleteByShareFileStatement.acquire();
        if (shareId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, shareId);
        }
        if (fileKey == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, fileKey);
        }
        this.__db.beginTransaction();
        try {
            // The count comes from the DELETE, so the number returned is the number of rows now
            // gone.
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.deleteByShareFileStatement.release(acquire);
        }
    }

    /**
     * Runs the DELETE on widgetId. Every row of that widget is removed and the value from executeUpdateDelete() is
     * returned; nothing is counted without also being removed.
     */
    @Override
    public int countRecordsByWidgetId(int widgetId) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.deleteByWidgetStatement.acquire();
        // widgetId is bound as a long with no null case; every row whose widgetId equals it is
        // deleted.
        acquire.bindLong(1, widgetId);
        this.__db.beginTransaction();
        try {
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.deleteByWidgetStatement.release(acquire);
        }
    }

    @Override
    public int getWidgetStatus(String shareId, String fileKey, int status) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateStatusStatement.acquire();
        // status goes in position 1, ahead of the WHERE values shareId and fileKey. The result is
        // the number of rows whose status was overwritten, for example 1 for a single match or 0
        // for none.
        acquire.bindLong(1, status);
        if (shareId == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, shareId);
        }
        if (fileKey == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, fileKey);
        }
        this.__db.beginTransaction();
        try {
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.updateStatusStatement.release(acquire);
        }
    }

    @Override
    public SharePhotoRecord findRecordByFileKey(String fileKey) {
        SharePhotoRecord sharePhotoRecord;
        // acquire takes the SQL and its argument count (1). The query object comes from a pool and
        // must be released in finally, after the cursor is closed.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE fileKey = ?", 1);
        if (fileKey == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, fileKey);
        }
        this.__db.assertNotMainThread();
        // Runs the query without a transaction, with maybeCopy false and no cancellation signal,
        // so the cursor is used as returned instead of being copied first.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Column indexes are looked up once, by name. getColumnIndexOrThrow throws
            // IllegalArgumentException if a name is absent, so a renamed column fails here rather
            // than reading the wrong data.
            int fileKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "fileKey");
            int shareIdIndex = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int widgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int s3RegionIndex = CursorUtil.getColumnIndexOrThrow(query, "s3region");
            int filePathIndex = CursorUtil.getColumnIndexOrThrow(query, "filePath");
            int imageUriIndex = CursorUtil.getColumnIndexOrThrow(query, "imageUri");
            int stickerInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "stickerInfo");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(query, "imageId");
            int dataSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "dataSource");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int timeStampIndex = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int requestStickerIndex = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            // Only the first row is read: if several rows share the fileKey the rest are ignored,
            // and an empty result returns null.
            if (query.moveToFirst()) {
                // Text and Integer columns are checked with isNull before reading, while widgetId,
                // dataSource and timeStamp are read directly. The argument order must match the
                // SharePhotoRecord constructor.
                SharePhotoRecord record = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
                sharePhotoRecord = record;
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public SharePhotoRecord queryShareImage(String shareId, String imageId) {
        SharePhotoRecord sharePhotoRecord;
        // Two placeholders: shareId at 1, imageId at 2.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE shareId = ? AND imageId = ?", 2);
        if (shareId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, shareId);
        }
        if (imageId == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, imageId);
        }
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "fileKey");
            int shareIdIndex = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int widgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int s3RegionIndex = CursorUtil.getColumnIndexOrThrow(query, "s3region");
            int filePathIndex = CursorUtil.getColumnIndexOrThrow(query, "filePath");
            int imageUriIndex = CursorUtil.getColumnIndexOrThrow(query, "imageUri");
            int stickerInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "stickerInfo");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(query, "imageId");
            int dataSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "dataSource");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int timeStampIndex = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int requestStickerIndex = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            // As in findRecordByFileKey, only the first matching row is turned into a record; no
            // match returns null.
            if (query.moveToFirst()) {
                sharePhotoRecord = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public List queryRecordsByWidgetId(int widgetId) {
        // widgetId is bound as a long; the query returns every row for that widget, in no order
        // fixed by the SQL.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE widgetId = ?", 1);
        acquire.bindLong(1, widgetId);
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "fileKey");
            int shareIdIndex = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int widgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int s3RegionIndex = CursorUtil.getColumnIndexOrThrow(query, "s3region");
            int filePathIndex = CursorUtil.getColumnIndexOrThrow(query, "filePath");
            int imageUriIndex = CursorUtil.getColumnIndexOrThrow(query, "imageUri");
            int stickerInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "stickerInfo");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(query, "imageId");
            int dataSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "dataSource");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int timeStampIndex = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int requestStickerIndex = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            // Capacity is taken from getCount(). With no matching rows the loop never runs and an
            // empty ArrayList is returned, never null.
            ArrayList arrayList = new ArrayList(query.getCount());
            // moveToNext() starts before the first row, so each row is visited exactly once.
            while (query.moveToNext()) {
                arrayList.add(new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public int getStatusForWidget(String fileKey, int requestSticker) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateRequestStickerStatement.acquire();
        // requestSticker at position 1, fileKey at 2. The result is the count of rows updated, for
        // example 0 when the fileKey is absent.
        acquire.bindLong(1, requestSticker);
        if (fileKey == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, fileKey);
        }
        this.__db.beginTransaction();
        try {
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.updateRequestStickerStatement.release(acquire);
        }
    }

    @Override
    public SharePhotoRecord findRecordByImageId(String filePath) {
        SharePhotoRecord sharePhotoRecord;
        // The filter is on filePath, bound from the method's only argument; the first matching row
        // is returned, or null.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE filePath = ?", 1);
        if (filePath == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, filePath);
        }
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "fileKey");
            int shareIdIndex = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int widgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int s3RegionIndex = CursorUtil.getColumnIndexOrThrow(query, "s3region");
            int filePathIndex = CursorUtil.getColumnIndexOrThrow(query, "filePath");
            int imageUriIndex = CursorUtil.getColumnIndexOrThrow(query, "imageUri");
            int stickerInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "stickerInfo");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(query, "imageId");
            int dataSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "dataSource");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int timeStampIndex = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int requestStickerIndex = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            if (query.moveToFirst()) {
                SharePhotoRecord record = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
                sharePhotoRecord = record;
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public String getFilePathByShareId(String shareId, String fileKey) {
        String string;
        // Reads only the filePath column of the first row that matches shareId and fileKey.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT filePath FROM photos_record WHERE shareId = ? AND fileKey = ?", 2);
        if (shareId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, shareId);
        }
        if (fileKey == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, fileKey);
        }
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Null is returned both when no row matches and when the first row's filePath is NULL,
            // so callers get the same value in either case.
            if (query.moveToFirst()) {
                if (!query.isNull(0)) {
                    string = query.getString(0);
                    return string;
                }
            }
            string = null;
            return string;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public String getImageIdByUri(int widgetId, String imageUri) {
        String string;
        // widgetId at position 1 and imageUri at 2; a null imageUri matches no row and gives null.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT imageId FROM photos_record WHERE widgetId = ? AND imageUri = ?", 2);
        acquire.bindLong(1, widgetId);
        if (imageUri == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, imageUri);
        }
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            if (query.moveToFirst()) {
                if (!query.isNull(0)) {
                    string = query.getString(0);
                    return string;
                }
            }
            string = null;
            return string;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public String getPhotoUri(String imageId, int widgetId) {
        String string;
        // The bind order here is imageId=1 and widgetId=2, the reverse of getImageIdByUri,
        // following this SQL.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT imageUri FROM photos_record WHERE imageId = ? AND widgetId = ?", 2);
        if (imageId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, imageId);
        }
        acquire.bindLong(2, widgetId);
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Same outcome rule as the other single-column reads: the first row's imageUri, or
            // null when there is no row or the value is NULL.
            if (query.moveToFirst()) {
                if (!query.isNull(0)) {
                    string = query.getString(0);
                    return string;
                }
            }
            string = null;
            return string;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public List queryRecordsByShareId(String shareId) {
        // A null shareId binds NULL and returns an empty list, because "= NULL" matches nothing.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE shareId = ?", 1);
        if (shareId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, shareId);
        }
        this.__db.assertNotMainThread();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "fileKey");
            int shareIdIndex = CursorUtil.getColumnIndexOrThrow(query, "shareId");
            int widgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "widgetId");
            int s3RegionIndex = CursorUtil.getColumnIndexOrThrow(query, "s3region");
            int filePathIndex = CursorUtil.getColumnIndexOrThrow(query, "filePath");
            int imageUriIndex = CursorUtil.getColumnIndexOrThrow(query, "imageUri");
            int stickerInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "stickerInfo");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(query, "imageId");
            int dataSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "dataSource");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(query, "userId");
            int timeStampIndex = CursorUtil.getColumnIndexOrThrow(query, "timeStamp");
            int requestStickerIndex = CursorUtil.getColumnIndexOrThrow(query, "requestSticker");
            // Built the same way as queryRecordsByWidgetId: capacity from getCount(), one record
            // per row, empty list when nothing matches.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public int updateStickerInfo(String imageId, String stickerInfo, int requestSticker) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement acquire = this.updateStickerStatement.acquire();
        // stickerInfo at 1 and requestSticker at 2 are the new values; imageId at 3 selects the
        // rows. The return value is how many rows changed.
        if (stickerInfo == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, stickerInfo);
        }
        acquire.bindLong(2, requestSticker);
        if (imageId == null) {
            acquire.bindNull(3);
        } else {
            acquire.bindString(3, imageId);
        }
        this.__db.beginTransaction();
        try {
            int executeUpdate = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return executeUpdate;
        } finally {
            this.__db.endTransaction();
            this.updateStickerStatement.release(acquire);
        }
    }

    /**
     * The helper runs between beginTransaction() and endTransaction(), so the DAO calls it makes fall inside that span. If the
     * helper throws, setTransactionSuccessful() is skipped and endTransaction() still runs.
     */
    @Override
    public void saveLocalPhotoUri(Context context, String first, String second, String third, int number) {
        this.__db.beginTransaction();
        try {
            // SharePhotoDao.super calls the interface's default body. Without the super qualifier
            // the call would resolve to this override and recurse.
            SharePhotoDao.super.saveLocalPhotoUri(context, first, second, third, number);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Same wrapping as saveLocalPhotoUri, around the interface's saveLocalPhoto: setTransactionSuccessful() only after the helper
     * returns normally, and endTransaction() always.
     */
    @Override
    public void saveLocalPhoto(Context context, String first, String second, String third, int number) {
        this.__db.beginTransaction();
        try {
            // Calls the interface's default saveLocalPhoto through super, for the same reason as
            // in saveLocalPhotoUri.
            SharePhotoDao.super.saveLocalPhoto(context, first, second, third, number);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // The interface's remaining queries, on the photos_record columns that createAllTables makes.
    @Override
    public int getUploadStatus(String shareId, String fileKey, int widgetId) {
        // The CASE maps stored values. For example: status 4 with requestSticker 0 gives 0; status
        // 1 gives 1 whatever requestSticker is; status 0 with requestSticker 1 gives 2. Any other
        // pair falls to ELSE and returns status itself, so status 4 with requestSticker 1 gives 4,
        // and status 0 with requestSticker 0 gives 0. Rows are sorted newest timeStamp first.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT CASE WHEN status = 4 AND requestSticker = 0 THEN 0 WHEN status = 1 THEN 1 WHEN status = 0 AND requestSticker = 1 THEN 2 ELSE status END FROM photos_record WHERE fileKey = ? AND shareId = ? AND widgetId = ? ORDER BY timeStamp DESC", 3);
        // Arguments are bound in the SQL's order: fileKey=1, shareId=2, widgetId=3. The boxed
        // widgetId goes through bindLong.
        bindAll(acquire, fileKey, shareId, widgetId);
        Cursor query = select(acquire);
        try {
            // Only the newest row is read. With no matching row the method returns 0, the same
            // value as a mapped result of 0, so 0 alone does not show that a row exists.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public String getLocalFilePath(String fileKey, int widgetId) {
        // Returns the filePath of the newest row for that fileKey within the widget, or null when
        // there is no row or the value is NULL.
        return selectString("SELECT filePath FROM photos_record WHERE fileKey = ? AND widgetId = ? ORDER BY timeStamp DESC LIMIT 1", fileKey, widgetId);
    }

    @Override
    public String getFileKeyByWidgetId(int widgetId, String shareId) {
        // There is no ORDER BY here, so when several rows match, selectString takes whichever row
        // SQLite yields first.
        return selectString("SELECT fileKey FROM photos_record WHERE widgetId = ? AND shareId = ?", widgetId, shareId);
    }

    @Override
    public SharePhotoRecord getRecordByShareAndFileKey(String shareId, String fileKey) {
        // LIMIT 1 after ORDER BY timeStamp DESC keeps only the newest row of the share and file
        // pair.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM photos_record WHERE shareId = ? AND fileKey = ? ORDER BY timeStamp DESC LIMIT 1", 2);
        bindAll(acquire, shareId, fileKey);
        Cursor query = select(acquire);
        try {
            // readRecord builds the record by looking columns up by name on this cursor; no match
            // returns null.
            return query.moveToFirst() ? readRecord(query) : null;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public int updateS3Region(String shareId, String s3Region) {
        // Binds s3Region=1 and shareId=2, sets the region on every row of the share and returns
        // how many rows changed.
        return execute("UPDATE photos_record SET s3region = ? WHERE shareId = ?", s3Region, shareId);
    }

    @Override
    public int deleteByShareId(String shareId, int widgetId) {
        // Deletes the share's rows only within the given widget; for example, rows of the same
        // share under another widgetId stay.
        return execute("DELETE FROM photos_record WHERE shareId = ? AND widgetId = ?", shareId, widgetId);
    }

    /**
     * Positions are 1-based: args[0] binds to 1. null binds NULL, an Integer binds as a long, and
     * any other type binds as its toString() text. For example, ("s1", null, 7) binds "s1", NULL
     * and 7.
     */
    private static void bindAll(SupportSQLiteProgram program, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) program.bindNull(i + 1);
            else if (args[i] instanceof Integer) program.bindLong(i + 1, (Integer) args[i]);
            else program.bindString(i + 1, args[i].toString());
        }
    }

    /**
     * The caller owns the returned cursor and must close it and release the query itself, as every
     * caller here does in finally.
     */
    private Cursor select(RoomSQLiteQuery acquire) {
        this.__db.assertNotMainThread();
        return DBUtil.query(this.__db, acquire, false, null);
    }

    private String selectString(String sql, Object... args) {
        // The argument count given to acquire is args.length, so the SQL's ? count must equal the
        // number of arguments passed.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(sql, args.length);
        bindAll(acquire, args);
        Cursor query = select(acquire);
        try {
            // Returns column 0 of the first row, or null when there is no row or the value is
            // NULL.
            return query.moveToFirst() && !query.isNull(0) ? query.getString(0) : null;
        } finally {
            query.close();
            acquire.release();
        }
    }

    private int execute(String sql, Object... args) {
        this.__db.assertNotMainThread();
        // compileStatement builds a new statement on every call instead of drawing from a pool
        // like the SharedSQLiteStatement fields, so it must be closed here.
        SupportSQLiteStatement statement = this.__db.compileStatement(sql);
        bindAll(statement, args);
        this.__db.beginTransaction();
        try {
            int count = statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
            // Any exception from close() is swallowed, so it cannot replace the returned count or
            // an exception already thrown by the update.
            try {
                statement.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static SharePhotoRecord readRecord(Cursor query) {
        // Columns are looked up by name on every call. Only status and requestSticker go through
        // isNull, so only those two become Java null; the other columns are read with getString,
        // getInt or getLong directly.
        return new SharePhotoRecord(query.getString(query.getColumnIndexOrThrow("fileKey")), query.getString(query.getColumnIndexOrThrow("shareId")), query.getInt(query.getColumnIndexOrThrow("widgetId")), query.getString(query.getColumnIndexOrThrow("s3region")), query.getString(query.getColumnIndexOrThrow("filePath")), query.getString(query.getColumnIndexOrThrow("imageUri")), query.getString(query.getColumnIndexOrThrow("stickerInfo")), query.getString(query.getColumnIndexOrThrow("imageId")), query.getInt(query.getColumnIndexOrThrow("dataSource")), query.isNull(query.getColumnIndexOrThrow("status")) ? null : query.getInt(query.getColumnIndexOrThrow("status")), query.getString(query.getColumnIndexOrThrow("userId")), query.getLong(query.getColumnIndexOrThrow("timeStamp")), query.isNull(query.getColumnIndexOrThrow("requestSticker")) ? null : query.getInt(query.getColumnIndexOrThrow("requestSticker")));
    }
}
