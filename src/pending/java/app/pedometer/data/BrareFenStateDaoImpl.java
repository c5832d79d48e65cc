package app.pedometer.data;

import app.delegate.A_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.database.Cursor;

import c1.a_2;
import c1.b_2;
import e1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes share_widget_state. There is no separate _id column here: widget_id is bound
 * first, and every write after insert selects rows by it.
 */
public final class BrareFenStateDaoImpl implements BrareFenStateDao {
    private final s_2 database;

    private final j_2 insertAdapter;

    private final A_2 updateShareStateStatement;

    private final A_2 updateVisibleStatement;

    private final A_2 deleteStatement;

    public BrareFenStateDaoImpl(s_2 __db) {
        this.database = __db;
        this.insertAdapter = new j_2(__db) {
            @Override
            public String e() {
                // OR REPLACE means an insert that clashes on a unique key replaces the old row.
                // The new row's share_id, share_state and widget_visible all take effect together.
                return "INSERT OR REPLACE INTO `share_widget_state` (`widget_id`,`share_id`,`share_state`,`widget_visible`) VALUES (?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (BrareFenState) value);
            }

            public void bind(k_2 stmt, BrareFenState value) {
                stmt.F(1, value.getWidgetId());
                if (value.getShareId() == null) {
                    stmt.l0(2);
                } else {
                    stmt.m(2, value.getShareId());
                }
                stmt.F(3, value.getShareState());
                stmt.F(4, value.getWidgetVisible());
            }
        };
        this.updateShareStateStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE share_widget_state SET share_state = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.updateVisibleStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE share_widget_state SET widget_visible = ? WHERE widget_id = ?";
                return _query;
            }
        };
        this.deleteStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM share_widget_state WHERE widget_id = ?";
                return _query;
            }
        };
    }

    /**
     * This is a shared immutable empty list. Adding to it throws UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public long insert(final BrareFenState state) {
        this.database.d();
        this.database.e();
        try {
            final long _result = this.insertAdapter.k(state);
            this.database.D();
            return _result;
        } finally {
            this.database.i();
        }
    }

    @Override
    public BrareFenState findByWidgetId(final int widgetId) {
        final String _sql = "SELECT * FROM share_widget_state WHERE widget_id = ?";
        final v_2 _statement = v_2.d(_sql, 1);
        int _argIndex = 1;
        _statement.F(_argIndex, widgetId);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfWidgetId = a_2.d(_cursor, "widget_id");
            final int _cursorIndexOfShareId = a_2.d(_cursor, "share_id");
            final int _cursorIndexOfShareState = a_2.d(_cursor, "share_state");
            final int _cursorIndexOfWidgetVisible = a_2.d(_cursor, "widget_visible");
            final BrareFenState _result;
            if (_cursor.moveToFirst()) {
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
                _result = new BrareFenState(_tmpWidgetId, _tmpShareId, _tmpShareState, _tmpWidgetVisible);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.y();
        }
    }

    @Override
    public List<BrareFenState> findSharing() {
        // Only states 1 and 2 count as sharing; any other share_state value is left out. There is
        // no ORDER BY, so the list order is not fixed.
        final String _sql = "SELECT * FROM share_widget_state WHERE share_state = 1 OR share_state = 2";
        final v_2 _statement = v_2.d(_sql, 0);
        database.d();
        final Cursor _cursor = b_2.b(database, _statement, false, null);
        try {
            final int _cursorIndexOfWidgetId = a_2.d(_cursor, "widget_id");
            final int _cursorIndexOfShareId = a_2.d(_cursor, "share_id");
            final int _cursorIndexOfShareState = a_2.d(_cursor, "share_state");
            final int _cursorIndexOfWidgetVisible = a_2.d(_cursor, "widget_visible");
            // getCount() only sets the initial capacity. An empty result gives an empty list,
            // never null.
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
            _statement.y();
        }
    }

    @Override
    public int updateShareState(final int widgetId, final int shareState) {
        this.database.d();
        final k_2 _stmt = this.updateShareStateStatement.b();
        int _argIndex = 1;
        // The placeholder order is the reverse of the parameter order: shareState fills the SET
        // value and widgetId the WHERE.
        _stmt.F(_argIndex, shareState);
        _argIndex = 2;
        _stmt.F(_argIndex, widgetId);
        this.database.e();
        try {
            final int _result = _stmt.o();
            this.database.D();
            return _result;
        } finally {
            this.database.i();
            this.updateShareStateStatement.h(_stmt);
        }
    }

    @Override
    public int updateWidgetVisible(final int widgetId, final int widgetVisible) {
        this.database.d();
        final k_2 _stmt = this.updateVisibleStatement.b();
        int _argIndex = 1;
        // widgetVisible fills the SET value and widgetId the WHERE, the reverse of the parameter
        // order.
        _stmt.F(_argIndex, widgetVisible);
        _argIndex = 2;
        _stmt.F(_argIndex, widgetId);
        this.database.e();
        try {
            final int _result = _stmt.o();
            this.database.D();
            return _result;
        } finally {
            this.database.i();
            this.updateVisibleStatement.h(_stmt);
        }
    }

    /**
     * Only share_widget_state is touched here. Rows for the same widget in other tables stay.
     */
    @Override
    public int deleteByWidgetId(final int widgetId) {
        this.database.d();
        final k_2 _stmt = this.deleteStatement.b();
        int _argIndex = 1;
        _stmt.F(_argIndex, widgetId);
        this.database.e();
        try {
            final int _result = _stmt.o();
            this.database.D();
            return _result;
        } finally {
            this.database.i();
            this.deleteStatement.h(_stmt);
        }
    }
}
