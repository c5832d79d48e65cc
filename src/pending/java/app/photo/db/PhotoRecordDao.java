package app.photo.db;

import app.delegate.A_2;
import app.delegate.i_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.content.Context;
import android.database.Cursor;

import c1.a_2;
import c1.b_2;

import e1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps SharePhotoRecord to the photos_record table. Every write goes between e() and i(), and D()
 * is called only once the work has succeeded. Column names in the SQL strings, the bind positions
 * and the names read back must stay in step.
 */
public final class PhotoRecordDao implements SharePhotoDao {
    private final s_2 __db;
    private final j_2 __insertionAdapterOfSharePhotoRecord;
    private final j_2 __insertionAdapterOfSharePhotoRecord_1;
    private final i_2 __deletionAdapterOfSharePhotoRecord;
    private final A_2 updateStatusStatement;
    private final A_2 updateStickerStatement;
    private final A_2 updateRequestStickerStatement;
    private final A_2 updateStatusPathStatement;
    private final A_2 updateImageIdStatement;
    private final A_2 updateImageUriStatement;
    private final A_2 deleteByShareFileStatement;
    private final A_2 deleteByWidgetStatement;

    /**
     * Returns the shared immutable empty list from Collections; adding to it throws
     * UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    public PhotoRecordDao(s_2 databaseHolder) {
        this.__db = databaseHolder;
        this.__insertionAdapterOfSharePhotoRecord = new j_2(databaseHolder) {
            @Override
            public String e() {
                // With INSERT OR IGNORE, a row that breaks a uniqueness constraint of
                // photos_record leaves the existing row unchanged and drops the new one. Bind
                // indices 1 to 13 must follow this column list in order.
                return "INSERT OR IGNORE INTO `photos_record` (`fileKey`,`shareId`,`widgetId`,`s3region`,`filePath`,`imageUri`,`stickerInfo`,`imageId`,`dataSource`,`status`,`userId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void i(k_2 sqlStatement, Object record) {
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            public void bindRecord(k_2 sqlStatement, SharePhotoRecord sharePhotoRecord) {
                // Each nullable text field binds SQL NULL through l0 instead of passing a Java
                // null. widgetId, dataSource and timeStamp are bound with F without any null
                // check.
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.l0(1);
                } else {
                    sqlStatement.m(1, sharePhotoRecord.getFileKey());
                }
                if (sharePhotoRecord.getShareId() == null) {
                    sqlStatement.l0(2);
                } else {
                    sqlStatement.m(2, sharePhotoRecord.getShareId());
                }
                sqlStatement.F(3, sharePhotoRecord.getWidgetId());
                if (sharePhotoRecord.getS3Region() == null) {
                    sqlStatement.l0(4);
                } else {
                    sqlStatement.m(4, sharePhotoRecord.getS3Region());
                }
                if (sharePhotoRecord.getLocalFilePath() == null) {
                    sqlStatement.l0(5);
                } else {
                    sqlStatement.m(5, sharePhotoRecord.getLocalFilePath());
                }
                if (sharePhotoRecord.getLocalImageUri() == null) {
                    sqlStatement.l0(6);
                } else {
                    sqlStatement.m(6, sharePhotoRecord.getLocalImageUri());
                }
                if (sharePhotoRecord.getStickerInfo() == null) {
                    sqlStatement.l0(7);
                } else {
                    sqlStatement.m(7, sharePhotoRecord.getStickerInfo());
                }
                if (sharePhotoRecord.getImageId() == null) {
                    sqlStatement.l0(8);
                } else {
                    sqlStatement.m(8, sharePhotoRecord.getImageId());
                }
                sqlStatement.F(9, sharePhotoRecord.getDataSource());
                if (sharePhotoRecord.getStatus() == null) {
                    sqlStatement.l0(10);
                } else {
                    // status and requestSticker are nullable Integers, so NULL is stored as NULL
                    // rather than turned into 0.
                    sqlStatement.F(10, sharePhotoRecord.getStatus().intValue());
                }
                if (sharePhotoRecord.getUserId() == null) {
                    sqlStatement.l0(11);
                } else {
                    sqlStatement.m(11, sharePhotoRecord.getUserId());
                }
                sqlStatement.F(12, sharePhotoRecord.getTimestamp());
                if (sharePhotoRecord.getNeedRequestSticker() == null) {
                    sqlStatement.l0(13);
                } else {
                    sqlStatement.F(13, sharePhotoRecord.getNeedRequestSticker().intValue());
                }
            }
        };
        this.__insertionAdapterOfSharePhotoRecord_1 = new j_2(databaseHolder) {
            @Override
            public String e() {
                // Same column list and binding as the ignore adapter, but INSERT OR REPLACE. A
                // conflicting row is deleted and the new one written, so every column takes the
                // new value, including NULL for fields the caller left null.
                return "INSERT OR REPLACE INTO `photos_record` (`fileKey`,`shareId`,`widgetId`,`s3region`,`filePath`,`imageUri`,`stickerInfo`,`imageId`,`dataSource`,`status`,`userId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void i(k_2 sqlStatement, Object record) {
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            public void bindRecord(k_2 sqlStatement, SharePhotoRecord sharePhotoRecord) {
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.l0(1);
                } else {
                    sqlStatement.m(1, sharePhotoRecord.getFileKey());
                }
                if (sharePhotoRecord.getShareId() == null) {
                    sqlStatement.l0(2);
                } else {
                    sqlStatement.m(2, sharePhotoRecord.getShareId());
                }
                sqlStatement.F(3, sharePhotoRecord.getWidgetId());
                if (sharePhotoRecord.getS3Region() == null) {
                    sqlStatement.l0(4);
                } else {
                    sqlStatement.m(4, sharePhotoRecord.getS3Region());
                }
                if (sharePhotoRecord.getLocalFilePath() == null) {
                    sqlStatement.l0(5);
                } else {
                    sqlStatement.m(5, sharePhotoRecord.getLocalFilePath());
                }
                if (sharePhotoRecord.getLocalImageUri() == null) {
                    sqlStatement.l0(6);
                } else {
                    sqlStatement.m(6, sharePhotoRecord.getLocalImageUri());
                }
                if (sharePhotoRecord.getStickerInfo() == null) {
                    sqlStatement.l0(7);
                } else {
                    sqlStatement.m(7, sharePhotoRecord.getStickerInfo());
                }
                if (sharePhotoRecord.getImageId() == null) {
                    sqlStatement.l0(8);
                } else {
                    sqlStatement.m(8, sharePhotoRecord.getImageId());
                }
                sqlStatement.F(9, sharePhotoRecord.getDataSource());
                if (sharePhotoRecord.getStatus() == null) {
                    sqlStatement.l0(10);
                } else {
                    sqlStatement.F(10, sharePhotoRecord.getStatus().intValue());
                }
                if (sharePhotoRecord.getUserId() == null) {
                    sqlStatement.l0(11);
                } else {
                    sqlStatement.m(11, sharePhotoRecord.getUserId());
                }
                sqlStatement.F(12, sharePhotoRecord.getTimestamp());
                if (sharePhotoRecord.getNeedRequestSticker() == null) {
                    sqlStatement.l0(13);
                } else {
                    sqlStatement.F(13, sharePhotoRecord.getNeedRequestSticker().intValue());
                }
            }
        };
        this.__deletionAdapterOfSharePhotoRecord = new i_2(databaseHolder) {
            @Override
            public String e() {
                // Deletes by fileKey alone, whatever the shareId or widget. A record with a null
                // fileKey binds NULL and removes nothing.
                return "DELETE FROM `photos_record` WHERE `fileKey` = ?";
            }

            @Override
            public void i(k_2 sqlStatement, Object record) {
                bindRecord(sqlStatement, (SharePhotoRecord) record);
            }

            public void bindRecord(k_2 sqlStatement, SharePhotoRecord sharePhotoRecord) {
                if (sharePhotoRecord.getFileKey() == null) {
                    sqlStatement.l0(1);
                } else {
                    sqlStatement.m(1, sharePhotoRecord.getFileKey());
                }
            }
        };
        this.updateStatusStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE photos_record SET status = ? WHERE shareId = ? AND fileKey = ?";
            }
        };
        this.updateStickerStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE photos_record SET stickerInfo = ?, requestSticker = ? WHERE imageId = ?";
            }
        };
        this.updateRequestStickerStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE photos_record SET requestSticker = ? WHERE fileKey = ?";
            }
        };
        this.updateStatusPathStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE photos_record SET status = ?, filePath = ? WHERE shareId = ? AND fileKey = ?";
            }
        };
        this.updateImageIdStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE photos_record SET imageId = ?, status = ? WHERE fileKey = ? AND shareId = ?";
            }
        };
        this.updateImageUriStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                // Matched on shareId and filePath, not fileKey, so every row in that share with
                // the same path gets the new uri.
                return "UPDATE photos_record SET imageUri = ? WHERE shareId = ? AND filePath = ?";
            }
        };
        this.deleteByShareFileStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "DELETE FROM photos_record WHERE shareId = ? AND fileKey = ?";
            }
        };
        this.deleteByWidgetStatement = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "DELETE FROM photos_record WHERE widgetId = ?";
            }
        };
    }

    @Override
    public long insertRecord(SharePhotoRecord sharePhotoRecord) {
        // Writes follow a fixed order: d(), then e(), then the work, then D(). i() sits in
        // finally, so it runs both on success and on exception. D() must stay after the work and
        // before the value leaves the try block, so that a failed write never reaches it.
        this.__db.d();
        this.__db.e();
        try {
            long insertAndReturnId = this.__insertionAdapterOfSharePhotoRecord.k(sharePhotoRecord);
            this.__db.D();
            return insertAndReturnId;
        } finally {
            this.__db.i();
        }
    }

    @Override
    public long replaceRecord(SharePhotoRecord sharePhotoRecord) {
        this.__db.d();
        this.__db.e();
        try {
            long insertAndReturnId = this.__insertionAdapterOfSharePhotoRecord_1.k(sharePhotoRecord);
            this.__db.D();
            return insertAndReturnId;
        } finally {
            this.__db.i();
        }
    }

    /**
     * The result of o() is dropped, so callers cannot learn whether any row matched shareId and
     * fileKey.
     */
    @Override
    public void updateFilePath(String shareId, String fileKey, String filePath, int status) {
        this.__db.d();
        // The object from b() is bound before e(), and in finally it is passed to h() on every
        // path, after i(). Each b() here is matched by exactly one h() on the same statement
        // field.
        k_2 acquire = this.updateStatusPathStatement.b();
        acquire.F(1, status);
        if (filePath == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, filePath);
        }
        if (shareId == null) {
            acquire.l0(3);
        } else {
            acquire.m(3, shareId);
        }
        if (fileKey == null) {
            acquire.l0(4);
        } else {
            acquire.m(4, fileKey);
        }
        this.__db.e();
        try {
            acquire.o();
            this.__db.D();
        } finally {
            this.__db.i();
            this.updateStatusPathStatement.h(acquire);
        }
    }

    /**
     * Placeholder order follows the SQL, not the parameter list: imageId is 1, status 2, fileKey 3
     * and shareId 4. Swapping fileKey and shareId makes the WHERE clause miss the intended row.
     */
    @Override
    public void updateImageId(String fileKey, String shareId, String imageId, int status) {
        this.__db.d();
        k_2 acquire = this.updateImageIdStatement.b();
        if (imageId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, imageId);
        }
        acquire.F(2, status);
        if (fileKey == null) {
            acquire.l0(3);
        } else {
            acquire.m(3, fileKey);
        }
        if (shareId == null) {
            acquire.l0(4);
        } else {
            acquire.m(4, shareId);
        }
        this.__db.e();
        try {
            acquire.o();
            this.__db.D();
        } finally {
            this.__db.i();
            this.updateImageIdStatement.h(acquire);
        }
    }

    /**
     * The value from o() is returned unchanged. A null shareId or filePath matches no row.
     */
    @Override
    public int updateFileUri(String shareId, String filePath, String imageUri) {
        this.__db.d();
        k_2 acquire = this.updateImageUriStatement.b();
        if (imageUri == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, imageUri);
        }
        if (shareId == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, shareId);
        }
        if (filePath == null) {
            acquire.l0(3);
        } else {
            acquire.m(3, filePath);
        }
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.updateImageUriStatement.h(acquire);
        }
    }

    /**
     * Although named as a read, this runs the DELETE on shareId and fileKey: rows matching both
     * are removed and the value from o() is returned as is. A null shareId or fileKey binds SQL
     * NULL, and "= NULL" matches no row in SQL, so nothing is deleted.
     */
    @Override
    public int getDataSourceByShareAndKey(String shareId, String fileKey) {
        this.__db.d();
        k_2 acquire = this.deleteByShareFileStatement.b();
        if (shareId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, shareId);
        }
        if (fileKey == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, fileKey);
        }
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.deleteByShareFileStatement.h(acquire);
        }
    }

    /**
     * Runs the DELETE on widgetId. Every row of that widget is removed and the value from o() is
     * returned; nothing is counted without also being removed.
     */
    @Override
    public int countRecordsByWidgetId(int widgetId) {
        this.__db.d();
        k_2 acquire = this.deleteByWidgetStatement.b();
        acquire.F(1, widgetId);
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.deleteByWidgetStatement.h(acquire);
        }
    }

    /**
     * Writes the given status into rows matching both shareId and fileKey, and reads nothing.
     * Placeholder 1 is the new status; 2 and 3 are the filter.
     */
    @Override
    public int getWidgetStatus(String shareId, String fileKey, int status) {
        this.__db.d();
        k_2 acquire = this.updateStatusStatement.b();
        acquire.F(1, status);
        if (shareId == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, shareId);
        }
        if (fileKey == null) {
            acquire.l0(3);
        } else {
            acquire.m(3, fileKey);
        }
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.updateStatusStatement.h(acquire);
        }
    }

    @Override
    public SharePhotoRecord findRecordByFileKey(String fileKey) {
        SharePhotoRecord sharePhotoRecord;
        // In every query here, the number passed with the SQL equals its count of placeholders (1
        // here, 2 where two filters are bound). Keep the two equal when editing the SQL.
        v_2 acquire = v_2.d("SELECT * FROM photos_record WHERE fileKey = ?", 1);
        if (fileKey == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, fileKey);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            // Column indices are looked up by name, so the column order of SELECT * does not
            // matter. Each name must still exist in photos_record.
            int fileKeyIndex = a_2.d(query, "fileKey");
            int shareIdIndex = a_2.d(query, "shareId");
            int widgetIdIndex = a_2.d(query, "widgetId");
            int s3RegionIndex = a_2.d(query, "s3region");
            int filePathIndex = a_2.d(query, "filePath");
            int imageUriIndex = a_2.d(query, "imageUri");
            int stickerInfoIndex = a_2.d(query, "stickerInfo");
            int imageIdIndex = a_2.d(query, "imageId");
            int dataSourceIndex = a_2.d(query, "dataSource");
            int statusIndex = a_2.d(query, "status");
            int userIdIndex = a_2.d(query, "userId");
            int timeStampIndex = a_2.d(query, "timeStamp");
            int requestStickerIndex = a_2.d(query, "requestSticker");
            // Only the first row is used. If several rows match, SQL without ORDER BY does not
            // define which one comes first.
            if (query.moveToFirst()) {
                // widgetId, dataSource and timeStamp are read as primitives without an isNull
                // check. status and requestSticker keep NULL as a null Integer, matching how they
                // are bound on insert.
                SharePhotoRecord record = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
                sharePhotoRecord = record;
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.y();
        }
    }

    /**
     * The second argument filters on imageId, not on fileKey.
     */
    @Override
    public SharePhotoRecord getRecordByShareAndFileKey(String shareId, String imageId) {
        SharePhotoRecord sharePhotoRecord;
        v_2 acquire = v_2.d("SELECT * FROM photos_record WHERE shareId = ? AND imageId = ?", 2);
        if (shareId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, shareId);
        }
        if (imageId == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, imageId);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = a_2.d(query, "fileKey");
            int shareIdIndex = a_2.d(query, "shareId");
            int widgetIdIndex = a_2.d(query, "widgetId");
            int s3RegionIndex = a_2.d(query, "s3region");
            int filePathIndex = a_2.d(query, "filePath");
            int imageUriIndex = a_2.d(query, "imageUri");
            int stickerInfoIndex = a_2.d(query, "stickerInfo");
            int imageIdIndex = a_2.d(query, "imageId");
            int dataSourceIndex = a_2.d(query, "dataSource");
            int statusIndex = a_2.d(query, "status");
            int userIdIndex = a_2.d(query, "userId");
            int timeStampIndex = a_2.d(query, "timeStamp");
            int requestStickerIndex = a_2.d(query, "requestSticker");
            if (query.moveToFirst()) {
                sharePhotoRecord = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.y();
        }
    }

    @Override
    public List queryRecordsByWidgetId(int widgetId) {
        v_2 acquire = v_2.d("SELECT * FROM photos_record WHERE widgetId = ?", 1);
        acquire.F(1, widgetId);
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = a_2.d(query, "fileKey");
            int shareIdIndex = a_2.d(query, "shareId");
            int widgetIdIndex = a_2.d(query, "widgetId");
            int s3RegionIndex = a_2.d(query, "s3region");
            int filePathIndex = a_2.d(query, "filePath");
            int imageUriIndex = a_2.d(query, "imageUri");
            int stickerInfoIndex = a_2.d(query, "stickerInfo");
            int imageIdIndex = a_2.d(query, "imageId");
            int dataSourceIndex = a_2.d(query, "dataSource");
            int statusIndex = a_2.d(query, "status");
            int userIdIndex = a_2.d(query, "userId");
            int timeStampIndex = a_2.d(query, "timeStamp");
            int requestStickerIndex = a_2.d(query, "requestSticker");
            // Sized from the row count up front. With no matching row the list is empty, never
            // null.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.y();
        }
    }

    /**
     * Sets requestSticker on the rows with the given fileKey. It writes rather than reads, and a
     * null fileKey matches no row.
     */
    @Override
    public int getStatusForWidget(String fileKey, int requestSticker) {
        this.__db.d();
        k_2 acquire = this.updateRequestStickerStatement.b();
        acquire.F(1, requestSticker);
        if (fileKey == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, fileKey);
        }
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.updateRequestStickerStatement.h(acquire);
        }
    }

    /**
     * The row is looked up by filePath, not by image id. Only the first matching row is returned,
     * and null when none match.
     */
    @Override
    public SharePhotoRecord findRecordByImageId(String filePath) {
        SharePhotoRecord sharePhotoRecord;
        v_2 acquire = v_2.d("SELECT * FROM photos_record WHERE filePath = ?", 1);
        if (filePath == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, filePath);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = a_2.d(query, "fileKey");
            int shareIdIndex = a_2.d(query, "shareId");
            int widgetIdIndex = a_2.d(query, "widgetId");
            int s3RegionIndex = a_2.d(query, "s3region");
            int filePathIndex = a_2.d(query, "filePath");
            int imageUriIndex = a_2.d(query, "imageUri");
            int stickerInfoIndex = a_2.d(query, "stickerInfo");
            int imageIdIndex = a_2.d(query, "imageId");
            int dataSourceIndex = a_2.d(query, "dataSource");
            int statusIndex = a_2.d(query, "status");
            int userIdIndex = a_2.d(query, "userId");
            int timeStampIndex = a_2.d(query, "timeStamp");
            int requestStickerIndex = a_2.d(query, "requestSticker");
            if (query.moveToFirst()) {
                SharePhotoRecord record = new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex)));
                sharePhotoRecord = record;
            } else {
                sharePhotoRecord = null;
            }
            return sharePhotoRecord;
        } finally {
            query.close();
            acquire.y();
        }
    }

    @Override
    public String getFilePathByShareId(String shareId, String fileKey) {
        String string;
        v_2 acquire = v_2.d("SELECT filePath FROM photos_record WHERE shareId = ? AND fileKey = ?", 2);
        if (shareId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, shareId);
        }
        if (fileKey == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, fileKey);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            // Only filePath is selected, so it is column 0. Null is returned both for no row and
            // for a NULL filePath.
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
            acquire.y();
        }
    }

    @Override
    public String getImageIdByWidgetAndUri(int widgetId, String imageUri) {
        String string;
        v_2 acquire = v_2.d("SELECT imageId FROM photos_record WHERE widgetId = ? AND imageUri = ?", 2);
        acquire.F(1, widgetId);
        if (imageUri == null) {
            acquire.l0(2);
        } else {
            acquire.m(2, imageUri);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            // Only imageId is selected, so it is column 0. A null imageUri binds NULL and never
            // matches, which yields null.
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
            acquire.y();
        }
    }

    /**
     * Returns the imageUri column, not filePath, from the first row for imageId and widgetId. Null
     * comes back both when no row matches and when imageUri is NULL, so a caller cannot tell the
     * two apart.
     */
    @Override
    public String getLocalFilePath(String imageId, int widgetId) {
        String string;
        v_2 acquire = v_2.d("SELECT imageUri FROM photos_record WHERE imageId = ? AND widgetId = ?", 2);
        if (imageId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, imageId);
        }
        acquire.F(2, widgetId);
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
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
            acquire.y();
        }
    }

    @Override
    public List queryRecordsByShareId(String shareId) {
        v_2 acquire = v_2.d("SELECT * FROM photos_record WHERE shareId = ?", 1);
        if (shareId == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, shareId);
        }
        this.__db.d();
        Cursor query = b_2.b(this.__db, acquire, false, null);
        try {
            int fileKeyIndex = a_2.d(query, "fileKey");
            int shareIdIndex = a_2.d(query, "shareId");
            int widgetIdIndex = a_2.d(query, "widgetId");
            int s3RegionIndex = a_2.d(query, "s3region");
            int filePathIndex = a_2.d(query, "filePath");
            int imageUriIndex = a_2.d(query, "imageUri");
            int stickerInfoIndex = a_2.d(query, "stickerInfo");
            int imageIdIndex = a_2.d(query, "imageId");
            int dataSourceIndex = a_2.d(query, "dataSource");
            int statusIndex = a_2.d(query, "status");
            int userIdIndex = a_2.d(query, "userId");
            int timeStampIndex = a_2.d(query, "timeStamp");
            int requestStickerIndex = a_2.d(query, "requestSticker");
            // Empty list, never null, when no row has this shareId. A null shareId always yields
            // an empty list.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new SharePhotoRecord(query.isNull(fileKeyIndex) ? null : query.getString(fileKeyIndex), query.isNull(shareIdIndex) ? null : query.getString(shareIdIndex), query.getInt(widgetIdIndex), query.isNull(s3RegionIndex) ? null : query.getString(s3RegionIndex), query.isNull(filePathIndex) ? null : query.getString(filePathIndex), query.isNull(imageUriIndex) ? null : query.getString(imageUriIndex), query.isNull(stickerInfoIndex) ? null : query.getString(stickerInfoIndex), query.isNull(imageIdIndex) ? null : query.getString(imageIdIndex), query.getInt(dataSourceIndex), query.isNull(statusIndex) ? null : Integer.valueOf(query.getInt(statusIndex)), query.isNull(userIdIndex) ? null : query.getString(userIdIndex), query.getLong(timeStampIndex), query.isNull(requestStickerIndex) ? null : Integer.valueOf(query.getInt(requestStickerIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.y();
        }
    }

    /**
     * Sets stickerInfo and requestSticker on every row with the given imageId, whatever its
     * shareId or widgetId. A null imageId matches no row.
     */
    @Override
    public int getUploadStatus(String imageId, String stickerInfo, int requestSticker) {
        this.__db.d();
        k_2 acquire = this.updateStickerStatement.b();
        if (stickerInfo == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, stickerInfo);
        }
        acquire.F(2, requestSticker);
        if (imageId == null) {
            acquire.l0(3);
        } else {
            acquire.m(3, imageId);
        }
        this.__db.e();
        try {
            int executeUpdate = acquire.o();
            this.__db.D();
            return executeUpdate;
        } finally {
            this.__db.i();
            this.updateStickerStatement.h(acquire);
        }
    }

    /**
     * The helper runs between e() and i(), so the DAO calls it makes fall inside that span. If the
     * helper throws, D() is skipped and i() still runs.
     */
    @Override
    public void saveLocalPhotoUri(Context context, String first, String second, String third, int number) {
        this.__db.e();
        try {
            SharePhotoDao.SharePhotoHelper.shareImageFromKey(this, context, first, second, third, number);
            this.__db.D();
        } finally {
            this.__db.i();
        }
    }

    /**
     * Same wrapping as saveLocalPhotoUri, around shareLocalPhoto: D() only after the helper
     * returns normally, and i() always.
     */
    @Override
    public void saveLocalPhoto(Context context, String first, String second, String third, int number) {
        this.__db.e();
        try {
            SharePhotoDao.SharePhotoHelper.shareLocalPhoto(this, context, first, second, third, number);
            this.__db.D();
        } finally {
            this.__db.i();
        }
    }
}
