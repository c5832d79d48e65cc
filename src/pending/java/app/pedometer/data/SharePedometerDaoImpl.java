package app.pedometer.data;

import app.delegate.A_2;
import app.delegate.i_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.SharePedometerInfo;
import com.taltato.hearthstone.pedometer.db.convert.PedometerStickerInfoConvert;
import com.taltato.hearthstone.pedometer.db.convert.BrareFenInfoConvert;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo;

import c1.a_2;
import c1.b_2;
import e1.k_2;

import java.util.Collections;
import java.util.List;

/**
 * Reads and writes rows of share_pedometer. The widget info and the sticker list are stored as
 * strings made by the two converters and rebuilt by the same converters on read, so the write and
 * read sides must stay paired.
 */
public final class SharePedometerDaoImpl implements SharePedometerDao {
    private final s_2 database;

    private final BrareFenInfoConvert brareFenInfoConvert = new BrareFenInfoConvert();

    private final PedometerStickerInfoConvert stickerInfoConvert = new PedometerStickerInfoConvert();

    private final j_2 insertAdapter;

    private final i_2 updateAdapter;

    private final A_2 updateWidgetInfoStatement;

    private final A_2 updateStickerInfosStatement;

    private final A_2 deleteStatement;

    public SharePedometerDaoImpl(s_2 __db) {
        this.database = __db;
        this.insertAdapter = new j_2(__db) {
            @Override
            public String e() {
                // OR REPLACE means a row that clashes on a unique or primary key is deleted and
                // the new one inserted. Inserting the same entity twice therefore overwrites the
                // row instead of failing.
                return "INSERT OR REPLACE INTO `share_pedometer` (`_id`,`widget_id`,`user_id`,`account_id`,`share_id`,`shared_widget_pedometer_info`,`sticker_infos`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (SharePedometerInfo) value);
            }

            // Placeholder numbers follow the column list above, from 1 for _id to 8 for timestamp.
            // Reordering the columns there needs the same change here.
            public void bind(k_2 stmt, SharePedometerInfo value) {
                if (value.getId() == null) {
                    stmt.l0(1);
                } else {
                    stmt.F(1, value.getId());
                }
                stmt.F(2, value.getWidgetId());
                if (value.getUserId() == null) {
                    stmt.l0(3);
                } else {
                    stmt.m(3, value.getUserId());
                }
                if (value.getAccountId() == null) {
                    stmt.l0(4);
                } else {
                    stmt.m(4, value.getAccountId());
                }
                if (value.getShareId() == null) {
                    stmt.l0(5);
                } else {
                    stmt.m(5, value.getShareId());
                }
                final String tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(value.getSharedWidgetPedometerInfo());
                if (tmp == null) {
                    stmt.l0(6);
                } else {
                    stmt.m(6, tmp);
                }
                final String tmp_1 = stickerInfoConvert.shareStepsInfoConvertToJson(value.getStickerInfo());
                if (tmp_1 == null) {
                    stmt.l0(7);
                } else {
                    stmt.m(7, tmp_1);
                }
                stmt.F(8, value.getTimestamp());
            }
        };
        this.updateAdapter = new i_2(__db) {
            @Override
            public String e() {
                // _id is written back to itself and also matched in the WHERE clause, which is
                // placeholder 9. With OR REPLACE, if the new values clash with a unique key held
                // by another row, that other row is removed.
                return "UPDATE OR REPLACE `share_pedometer` SET `_id` = ?,`widget_id` = ?,`user_id` = ?,`account_id` = ?,`share_id` = ?,`shared_widget_pedometer_info` = ?,`sticker_infos` = ?,`timestamp` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (SharePedometerInfo) value);
            }

            public void bind(k_2 stmt, SharePedometerInfo value) {
                if (value.getId() == null) {
                    stmt.l0(1);
                } else {
                    stmt.F(1, value.getId());
                }
                stmt.F(2, value.getWidgetId());
                if (value.getUserId() == null) {
                    stmt.l0(3);
                } else {
                    stmt.m(3, value.getUserId());
                }
                if (value.getAccountId() == null) {
                    stmt.l0(4);
                } else {
                    stmt.m(4, value.getAccountId());
                }
                if (value.getShareId() == null) {
                    stmt.l0(5);
                } else {
                    stmt.m(5, value.getShareId());
                }
                final String tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(value.getSharedWidgetPedometerInfo());
                if (tmp == null) {
                    stmt.l0(6);
                } else {
                    stmt.m(6, tmp);
                }
                final String tmp_1 = stickerInfoConvert.shareStepsInfoConvertToJson(value.getStickerInfo());
                if (tmp_1 == null) {
                    stmt.l0(7);
                } else {
                    stmt.m(7, tmp_1);
                }
                stmt.F(8, value.getTimestamp());
                // The WHERE id comes from the same getId() as placeholder 1, so an update can
                // never move a row to a different _id.
                if (value.getId() == null) {
                    stmt.l0(9);
                } else {
                    stmt.F(9, value.getId());
                }
            }
        };
        this.updateWidgetInfoStatement = new A_2(__db) {
            @Override
            public String e() {
                // This targets every row carrying the widget_id, not a single _id. Other columns
                // are left unchanged.
                final String _query = "UPDATE share_pedometer SET shared_widget_pedometer_info = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.updateStickerInfosStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE share_pedometer SET sticker_infos = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.deleteStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM share_pedometer WHERE widget_id = ?";
                return _query;
            }
        };
    }

    /**
     * This is a shared immutable empty list. Callers that try to add to it get
     * UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public SharePedometerInfo getShareInfo(int widgetId) {
        // Only the first matching row is read. There is no ORDER BY, so if several rows share the
        // widget_id, which one comes back is not fixed. Returns null when none match.
        final v_2 _statement = v_2.d("SELECT * FROM share_pedometer WHERE widget_id = ?", 1);
        int _argIndex = 1;
        _statement.F(_argIndex, widgetId);
        database.d();
        final Cursor _cursor = b_2.b(database, _statement, false, null);
        try {
            // Column positions are looked up by name, so the column order of SELECT * does not
            // matter.
            final int _cursorIndexOfId = a_2.d(_cursor, "_id");
            final int _cursorIndexOfWidgetId = a_2.d(_cursor, "widget_id");
            final int _cursorIndexOfUserId = a_2.d(_cursor, "user_id");
            final int _cursorIndexOfAccountId = a_2.d(_cursor, "account_id");
            final int _cursorIndexOfShareId = a_2.d(_cursor, "share_id");
            final int _cursorIndexOfSharedWidgetPedometerInfo = a_2.d(_cursor, "shared_widget_pedometer_info");
            final int _cursorIndexOfStickerInfos = a_2.d(_cursor, "sticker_infos");
            final int _cursorIndexOfTimestamp = a_2.d(_cursor, "timestamp");
            final SharePedometerInfo _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmpId;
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
                if (_cursor.isNull(_cursorIndexOfSharedWidgetPedometerInfo)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfSharedWidgetPedometerInfo);
                }
                // A NULL column is passed on to the converter as null rather than skipped.
                _tmpSharedWidgetPedometerInfo = brareFenInfoConvert.jsonConvertToShareStepsInfo(_tmp);
                final List<DaldaLioStickerInfo> _tmpStickerInfo;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfStickerInfos)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfStickerInfos);
                }
                _tmpStickerInfo = stickerInfoConvert.jsonConvertToShareStepsInfo(_tmp_1);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result = new SharePedometerInfo(_tmpId, _tmpWidgetId, _tmpUserId, _tmpAccountId, _tmpShareId, _tmpSharedWidgetPedometerInfo, _tmpStickerInfo, _tmpTimestamp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.y();
        }
    }

    /**
     * Removes every share_pedometer row for the widget. The count of affected rows is dropped.
     */
    @Override
    public void delete(int widgetId) {
        database.d();
        final k_2 _stmt = deleteStatement.b();
        int _argIndex = 1;
        _stmt.F(_argIndex, widgetId);
        database.e();
        try {
            _stmt.o();
            database.D();
        } finally {
            database.i();
            deleteStatement.h(_stmt);
        }
    }

    /**
     * Stores the list in sticker_infos of every row with this widget_id. When no row matches,
     * nothing is written and no row is created.
     */
    @Override
    public void setWidgetList(int widgetId, List<DaldaLioStickerInfo> widgetList) {
        database.d();
        final k_2 _stmt = updateStickerInfosStatement.b();
        final String _tmp = stickerInfoConvert.shareStepsInfoConvertToJson(widgetList);
        int _argIndex = 1;
        if (_tmp == null) {
            _stmt.l0(_argIndex);
        } else {
            _stmt.m(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.F(_argIndex, widgetId);
        database.e();
        try {
            _stmt.o();
            database.D();
        } finally {
            database.i();
            updateStickerInfosStatement.h(_stmt);
        }
    }

    /**
     * Stores the widget info in every row with this widget_id. When no row matches, nothing is
     * written and no row is created.
     */
    @Override
    public void updateWidget(int widgetId, PedometerWidgetInfo pedometerWidgetInfo) {
        database.d();
        final k_2 _stmt = updateWidgetInfoStatement.b();
        final String _tmp = brareFenInfoConvert.shareStepsInfoConvertToJson(pedometerWidgetInfo);
        int _argIndex = 1;
        if (_tmp == null) {
            _stmt.l0(_argIndex);
        } else {
            _stmt.m(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.F(_argIndex, widgetId);
        database.e();
        try {
            _stmt.o();
            database.D();
        } finally {
            database.i();
            updateWidgetInfoStatement.h(_stmt);
        }
    }

    @Override
    public void insert(SharePedometerInfo sharePedometerInfo) {
        database.d();
        database.e();
        try {
            // D() is reached only when the adapter call returns normally; i() runs on both paths.
            insertAdapter.j(sharePedometerInfo);
            database.D();
        } finally {
            database.i();
        }
    }

    @Override
    public void update(SharePedometerInfo sharePedometerInfo) {
        database.d();
        database.e();
        try {
            updateAdapter.j(sharePedometerInfo);
            database.D();
        } finally {
            database.i();
        }
    }
}
