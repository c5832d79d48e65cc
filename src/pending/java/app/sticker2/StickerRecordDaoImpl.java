package app.sticker2;

import app.delegate.A_2;
import app.delegate.i_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.database.Cursor;

import c1.a_2;
import c1.b_2;

import e1.k_2;

import java.util.Collections;
import java.util.List;

/**
 * Data access for the st_record table. Each write below follows the same order: d(), acquire and
 * bind, e(), run, D(), then i() and release in a finally block. D() is reached only when the
 * statement returns without throwing, while i() and the release always run.
 */
public final class StickerRecordDaoImpl implements StickerDao {
    private final s_2 database;
    private final i_2 deletionAdapter;
    private final A_2 deleteByShareId;
    private final A_2 deleteByWidgetId;
    private final j_2 insertionAdapter;
    private final j_2 insertionAdapterReplace;
    private final A_2 updateAllByShareId;
    private final A_2 updateAllByWidgetId;
    private final A_2 updateExpressionByShareId;
    private final A_2 updateExpressionByWidgetId;
    private final A_2 updatePermissionByShareId;
    private final A_2 updatePermissionByWidgetId;
    private final A_2 updateTimeDetailByShareId;
    private final A_2 updateTimeDetailByWidgetId;

    public StickerRecordDaoImpl(s_2 databaseHolder) {
        this.database = databaseHolder;
        // The 13 placeholders are bound by position, so the order of the bind calls must match the
        // column list in the SQL exactly. Adding a column means extending both.
        this.insertionAdapter = new j_2(databaseHolder) {
            @Override
            public String e() {
                // With OR IGNORE, SQLite drops a row that conflicts with a uniqueness constraint
                // and leaves the stored row as it was.
                return "INSERT OR IGNORE INTO `st_record` (`shareId`,`widgetId`,`expressionStickerInfo`,`timeDetailStickerInfo`,`lastUpdateExpressionStickerInfo`,`lastUpdateTimeDetailStickerInfo`,`use_time`,`limit_time`,`has_permission`,`userId`,`accountId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void i(k_2 statement, Object obj) {
                bindValues(statement, (StickerRecord) obj);
            }

            public void bindValues(k_2 statement, StickerRecord stickerRecord) {
                if (stickerRecord.getShareId() == null) {
                    statement.l0(1);
                } else {
                    statement.m(1, stickerRecord.getShareId());
                }
                // widgetId, use_time, limit_time and timeStamp are primitives and are always
                // bound. They never take the NULL branch.
                statement.F(2, stickerRecord.getWidgetId());
                if (stickerRecord.getExpressionStickerInfo() == null) {
                    statement.l0(3);
                } else {
                    statement.m(3, stickerRecord.getExpressionStickerInfo());
                }
                if (stickerRecord.getTimeDetailStickerInfo() == null) {
                    statement.l0(4);
                } else {
                    statement.m(4, stickerRecord.getTimeDetailStickerInfo());
                }
                if (stickerRecord.getLastUpdateExpressionStickerInfo() == null) {
                    statement.l0(5);
                } else {
                    statement.F(5, stickerRecord.getLastUpdateExpressionStickerInfo());
                }
                if (stickerRecord.getLastUpdateTimeDetailStickerInfo() == null) {
                    statement.l0(6);
                } else {
                    statement.F(6, stickerRecord.getLastUpdateTimeDetailStickerInfo());
                }
                statement.F(7, stickerRecord.getUseTime());
                statement.F(8, stickerRecord.getLimitTime());
                // The boolean is stored as 1 or 0. Readers treat any nonzero value as true.
                statement.F(9, (long) (stickerRecord.hasPermission() ? 1 : 0));
                if (stickerRecord.getUserId() == null) {
                    statement.l0(10);
                } else {
                    statement.m(10, stickerRecord.getUserId());
                }
                if (stickerRecord.getAccountId() == null) {
                    statement.l0(11);
                } else {
                    statement.m(11, stickerRecord.getAccountId());
                }
                statement.F(12, stickerRecord.getTimeStamp());
                if (stickerRecord.getRequestSticker() == null) {
                    statement.l0(13);
                } else {
                    // requestSticker is unboxed to an int and bound through the same call as the
                    // long columns. Only a null Integer becomes SQL NULL.
                    statement.F(13, stickerRecord.getRequestSticker().intValue());
                }
            }
        };
        // This uses the same binding as the adapter above, but OR REPLACE makes SQLite delete the
        // conflicting row and insert this one. The stored row's values are lost instead of kept.
        this.insertionAdapterReplace = new j_2(databaseHolder) {
            @Override
            public String e() {
                return "INSERT OR REPLACE INTO `st_record` (`shareId`,`widgetId`,`expressionStickerInfo`,`timeDetailStickerInfo`,`lastUpdateExpressionStickerInfo`,`lastUpdateTimeDetailStickerInfo`,`use_time`,`limit_time`,`has_permission`,`userId`,`accountId`,`timeStamp`,`requestSticker`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void i(k_2 statement, Object obj) {
                bindValues(statement, (StickerRecord) obj);
            }

            public void bindValues(k_2 statement, StickerRecord stickerRecord) {
                if (stickerRecord.getShareId() == null) {
                    statement.l0(1);
                } else {
                    statement.m(1, stickerRecord.getShareId());
                }
                statement.F(2, stickerRecord.getWidgetId());
                if (stickerRecord.getExpressionStickerInfo() == null) {
                    statement.l0(3);
                } else {
                    statement.m(3, stickerRecord.getExpressionStickerInfo());
                }
                if (stickerRecord.getTimeDetailStickerInfo() == null) {
                    statement.l0(4);
                } else {
                    statement.m(4, stickerRecord.getTimeDetailStickerInfo());
                }
                if (stickerRecord.getLastUpdateExpressionStickerInfo() == null) {
                    statement.l0(5);
                } else {
                    statement.F(5, stickerRecord.getLastUpdateExpressionStickerInfo());
                }
                if (stickerRecord.getLastUpdateTimeDetailStickerInfo() == null) {
                    statement.l0(6);
                } else {
                    statement.F(6, stickerRecord.getLastUpdateTimeDetailStickerInfo());
                }
                statement.F(7, stickerRecord.getUseTime());
                statement.F(8, stickerRecord.getLimitTime());
                statement.F(9, (long) (stickerRecord.hasPermission() ? 1 : 0));
                if (stickerRecord.getUserId() == null) {
                    statement.l0(10);
                } else {
                    statement.m(10, stickerRecord.getUserId());
                }
                if (stickerRecord.getAccountId() == null) {
                    statement.l0(11);
                } else {
                    statement.m(11, stickerRecord.getAccountId());
                }
                statement.F(12, stickerRecord.getTimeStamp());
                if (stickerRecord.getRequestSticker() == null) {
                    statement.l0(13);
                } else {
                    statement.F(13, stickerRecord.getRequestSticker().intValue());
                }
            }
        };
        // The row is matched only on shareId. A record with a null shareId binds NULL, and
        // `shareId = NULL` is never true in SQL, so nothing is deleted.
        this.deletionAdapter = new i_2(databaseHolder) {
            @Override
            public String e() {
                return "DELETE FROM `st_record` WHERE `shareId` = ?";
            }

            @Override
            public void i(k_2 statement, Object obj) {
                bindShareId(statement, (StickerRecord) obj);
            }

            public void bindShareId(k_2 statement, StickerRecord stickerRecord) {
                if (stickerRecord.getShareId() == null) {
                    statement.l0(1);
                } else {
                    statement.m(1, stickerRecord.getShareId());
                }
            }
        };
        this.updateExpressionByShareId = new A_2(databaseHolder) {
            @Override
            public String e() {
                // Unlike the per-widget form, this leaves lastUpdateExpressionStickerInfo
                // unchanged.
                return "UPDATE st_record SET expressionStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateTimeDetailByShareId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE st_record SET timeDetailStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateAllByShareId = new A_2(databaseHolder) {
            @Override
            public String e() {
                // There are five placeholders: the four new values in SET order, then shareId
                // last.
                return "UPDATE st_record SET expressionStickerInfo = ? , timeDetailStickerInfo = ? , lastUpdateExpressionStickerInfo = ?, lastUpdateTimeDetailStickerInfo = ? WHERE shareId=?";
            }
        };
        this.updateExpressionByWidgetId = new A_2(databaseHolder) {
            @Override
            public String e() {
                // The value and its lastUpdate time change together. widgetId is the third
                // placeholder.
                return "UPDATE st_record SET expressionStickerInfo = ? , lastUpdateExpressionStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updateTimeDetailByWidgetId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE st_record SET timeDetailStickerInfo = ? , lastUpdateTimeDetailStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updateAllByWidgetId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE st_record SET expressionStickerInfo = ? , timeDetailStickerInfo = ? , lastUpdateExpressionStickerInfo = ?, lastUpdateTimeDetailStickerInfo = ? WHERE widgetId=?";
            }
        };
        this.updatePermissionByShareId = new A_2(databaseHolder) {
            @Override
            public String e() {
                // has_permission, use_time and limit_time are the first three placeholders, and
                // the key is the fourth.
                return "UPDATE st_record SET has_permission = ?, use_time= ? , limit_time= ? WHERE shareId = ?";
            }
        };
        this.updatePermissionByWidgetId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "UPDATE st_record SET has_permission = ?, use_time= ? , limit_time= ? WHERE widgetId = ?";
            }
        };
        this.deleteByShareId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "DELETE FROM st_record WHERE shareId = ?";
            }
        };
        this.deleteByWidgetId = new A_2(databaseHolder) {
            @Override
            public String e() {
                return "DELETE FROM st_record WHERE widgetId = ?";
            }
        };
    }

    /**
     * Returns null when no row matches. If several rows share the widgetId, only the first row the
     * cursor yields is used.
     */
    @Override
    public StickerRecord getByWidgetId(int i) {
        v_2 acquire = v_2.d("SELECT * FROM st_record WHERE widgetId = ?", 1);
        acquire.F(1, i);
        this.database.d();
        s_2 databaseHolder = this.database;
        int i2 = 0;
        Cursor query = b_2.b(databaseHolder, acquire, false, null);
        try {
            // Positions are fetched by column name, so reads below do not depend on the order in
            // which SELECT * returns columns.
            int columnIndexOrThrow = a_2.d(query, "shareId");
            int columnIndexOrThrow2 = a_2.d(query, "widgetId");
            int columnIndexOrThrow3 = a_2.d(query, "expressionStickerInfo");
            int columnIndexOrThrow4 = a_2.d(query, "timeDetailStickerInfo");
            int columnIndexOrThrow5 = a_2.d(query, "lastUpdateExpressionStickerInfo");
            int columnIndexOrThrow6 = a_2.d(query, "lastUpdateTimeDetailStickerInfo");
            int columnIndexOrThrow7 = a_2.d(query, "use_time");
            int columnIndexOrThrow8 = a_2.d(query, "limit_time");
            int columnIndexOrThrow9 = a_2.d(query, "has_permission");
            int columnIndexOrThrow10 = a_2.d(query, "userId");
            int columnIndexOrThrow11 = a_2.d(query, "accountId");
            int columnIndexOrThrow12 = a_2.d(query, "timeStamp");
            int columnIndexOrThrow13 = a_2.d(query, "requestSticker");
            StickerRecord stickerRecord = null;
            if (query.moveToFirst()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                int i3 = query.getInt(columnIndexOrThrow2);
                String string2 = query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3);
                String string3 = query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4);
                Long valueOf = query.isNull(columnIndexOrThrow5) ? null : Long.valueOf(query.getLong(columnIndexOrThrow5));
                Long valueOf2 = query.isNull(columnIndexOrThrow6) ? null : Long.valueOf(query.getLong(columnIndexOrThrow6));
                long j = query.getLong(columnIndexOrThrow7);
                long j2 = query.getLong(columnIndexOrThrow8);
                // i2 starts at 0 and is set only for a nonzero stored value, so it becomes the
                // has_permission flag passed to the constructor.
                if (query.getInt(columnIndexOrThrow9) != 0) {
                    i2 = 1;
                }
                String string4 = query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10);
                String string5 = query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11);
                long j3 = query.getLong(columnIndexOrThrow12);
                Integer valueOf3 = query.isNull(columnIndexOrThrow13) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow13));
                stickerRecord = new StickerRecord(string, i3, string2, string3, valueOf, valueOf2, j, j2, i2 != 0, string4, string5, j3, valueOf3);
            }
            return stickerRecord;
        } finally {
            query.close();
            acquire.y();
        }
    }

    /**
     * Returns the count from o(). That count is 0 when no row has this widgetId.
     */
    @Override
    public int deleteByWidgetId(int i) {
        this.database.d();
        k_2 acquire = this.deleteByWidgetId.b();
        acquire.F(1, i);
        this.database.e();
        try {
            int o = acquire.o();
            this.database.D();
            return o;
        } finally {
            this.database.i();
            this.deleteByWidgetId.h(acquire);
        }
    }

    /**
     * The parameters arrive as (widgetId, text, time) but are bound as (text, time, widgetId) to
     * match the SET and WHERE order. A null text clears timeDetailStickerInfo while still stamping
     * the time.
     */
    @Override
    public int updateTimeDetail(int i, String str, long j) {
        this.database.d();
        k_2 acquire = this.updateTimeDetailByWidgetId.b();
        if (str == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, str);
        }
        acquire.F(2, j);
        acquire.F(3, i);
        this.database.e();
        try {
            int o = acquire.o();
            this.database.D();
            return o;
        } finally {
            this.database.i();
            this.updateTimeDetailByWidgetId.h(acquire);
        }
    }

    /**
     * Same binding order as updateTimeDetail. A null text clears expressionStickerInfo and still
     * writes lastUpdateExpressionStickerInfo.
     */
    @Override
    public int updateExpression(int i, String str, long j) {
        this.database.d();
        k_2 acquire = this.updateExpressionByWidgetId.b();
        if (str == null) {
            acquire.l0(1);
        } else {
            acquire.m(1, str);
        }
        acquire.F(2, j);
        acquire.F(3, i);
        this.database.e();
        try {
            int o = acquire.o();
            this.database.D();
            return o;
        } finally {
            this.database.i();
            this.updateExpressionByWidgetId.h(acquire);
        }
    }

    /**
     * Returns the shared immutable list. Callers get UnsupportedOperationException if they try to
     * add to it.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    /**
     * The insert runs inside the e() and D() pair like the other writes, and the result of k() is
     * returned unchanged.
     */
    @Override
    public long insertIgnore(StickerRecord stickerRecord) {
        this.database.d();
        this.database.e();
        try {
            long insert = this.insertionAdapter.k(stickerRecord);
            this.database.D();
            return insert;
        } finally {
            this.database.i();
        }
    }

    /**
     * Unlike the other per-widget writes, the affected-row count from o() is discarded. Callers
     * cannot tell whether any row matched.
     */
    @Override
    public void updatePermission(int i, boolean z, long j, long j2) {
        this.database.d();
        k_2 acquire = this.updatePermissionByWidgetId.b();
        // Binding order follows the SQL: flag as 1 or 0, use_time, limit_time, then widgetId.
        acquire.F(1, (long) (z ? 1 : 0));
        acquire.F(2, j);
        acquire.F(3, j2);
        acquire.F(4, i);
        this.database.e();
        try {
            acquire.o();
            this.database.D();
        } finally {
            this.database.i();
            this.updatePermissionByWidgetId.h(acquire);
        }
    }

    /**
     * This runs the same query and mapping as getByWidgetId. It returns null when no row matches,
     * and only the first row when several match.
     */
    @Override
    public StickerRecord loadByWidgetId(int i) {
        v_2 acquire = v_2.d("SELECT * FROM st_record WHERE widgetId = ?", 1);
        acquire.F(1, i);
        this.database.d();
        s_2 databaseHolder = this.database;
        int i2 = 0;
        Cursor query = b_2.b(databaseHolder, acquire, false, null);
        try {
            int columnIndexOrThrow = a_2.d(query, "shareId");
            int columnIndexOrThrow2 = a_2.d(query, "widgetId");
            int columnIndexOrThrow3 = a_2.d(query, "expressionStickerInfo");
            int columnIndexOrThrow4 = a_2.d(query, "timeDetailStickerInfo");
            int columnIndexOrThrow5 = a_2.d(query, "lastUpdateExpressionStickerInfo");
            int columnIndexOrThrow6 = a_2.d(query, "lastUpdateTimeDetailStickerInfo");
            int columnIndexOrThrow7 = a_2.d(query, "use_time");
            int columnIndexOrThrow8 = a_2.d(query, "limit_time");
            int columnIndexOrThrow9 = a_2.d(query, "has_permission");
            int columnIndexOrThrow10 = a_2.d(query, "userId");
            int columnIndexOrThrow11 = a_2.d(query, "accountId");
            int columnIndexOrThrow12 = a_2.d(query, "timeStamp");
            int columnIndexOrThrow13 = a_2.d(query, "requestSticker");
            StickerRecord stickerRecord = null;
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
                Integer valueOf3 = query.isNull(columnIndexOrThrow13) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow13));
                stickerRecord = new StickerRecord(string, i3, string2, string3, valueOf, valueOf2, j, j2, i2 != 0, string4, string5, j3, valueOf3);
            }
            return stickerRecord;
        } finally {
            query.close();
            acquire.y();
        }
    }
}
