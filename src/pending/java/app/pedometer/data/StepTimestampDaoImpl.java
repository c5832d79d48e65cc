package app.pedometer.data;

import app.delegate.A_2;
import app.delegate.i_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.StepTimestampInfo;

import c1.a_2;
import c1.b_2;
import e1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes step_timestamp. Range reads and step updates go by boot_minute, while replacing
 * or updating by entity goes by _id.
 */
public final class StepTimestampDaoImpl implements StepTimestampDao {
    private final s_2 database;

    private final j_2 insertAdapter;

    private final i_2 updateAdapter;

    private final A_2 deleteAllStatement;

    private final A_2 updateStepsStatement;

    public StepTimestampDaoImpl(s_2 __db) {
        this.database = __db;
        this.insertAdapter = new j_2(__db) {
            @Override
            public String e() {
                // OR REPLACE means a row that clashes on a unique key is replaced rather than
                // rejected.
                return "INSERT OR REPLACE INTO `step_timestamp` (`_id`,`steps`,`boot_minute`) VALUES (?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (StepTimestampInfo) value);
            }

            public void bind(k_2 stmt, StepTimestampInfo value) {
                if (value.getId() == null) {
                    stmt.l0(1);
                } else {
                    stmt.F(1, value.getId());
                }
                stmt.F(2, value.getSteps());
                stmt.F(3, value.getBootMinute());
            }
        };
        this.updateAdapter = new i_2(__db) {
            @Override
            public String e() {
                return "UPDATE OR REPLACE `step_timestamp` SET `_id` = ?,`steps` = ?,`boot_minute` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (StepTimestampInfo) value);
            }

            // _id fills both placeholder 1 and the WHERE placeholder 4 from the same getter, so
            // the row keeps its _id.
            public void bind(k_2 stmt, StepTimestampInfo value) {
                if (value.getId() == null) {
                    stmt.l0(1);
                } else {
                    stmt.F(1, value.getId());
                }
                stmt.F(2, value.getSteps());
                stmt.F(3, value.getBootMinute());
                if (value.getId() == null) {
                    stmt.l0(4);
                } else {
                    stmt.F(4, value.getId());
                }
            }
        };
        this.deleteAllStatement = new A_2(__db) {
            @Override
            public String e() {
                // There is no WHERE clause, so every row in step_timestamp is removed.
                final String _query = "DELETE FROM step_timestamp";
                return _query;
            }
        };
        this.updateStepsStatement = new A_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE step_timestamp SET steps = ? WHERE boot_minute = ?";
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
    public long insert(final StepTimestampInfo stepTimestampInfo) {
        this.database.d();
        this.database.e();
        try {
            final long _result = this.insertAdapter.k(stepTimestampInfo);
            this.database.D();
            return _result;
        } finally {
            this.database.i();
        }
    }

    @Override
    public List<StepTimestampInfo> findByBootMinuteRange(final int startBootMinute,
                                                         final int endBootMinute) {
        // Both bounds are inclusive, and rows come back sorted by boot_minute ascending. When
        // start is greater than end, the list is empty.
        final String _sql = "SELECT * FROM step_timestamp WHERE boot_minute >= ? AND boot_minute <= ? ORDER BY boot_minute";
        final v_2 _statement = v_2.d(_sql, 2);
        int _argIndex = 1;
        _statement.F(_argIndex, startBootMinute);
        _argIndex = 2;
        _statement.F(_argIndex, endBootMinute);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "_id");
            final int _cursorIndexOfSteps = a_2.d(_cursor, "steps");
            final int _cursorIndexOfBootMinute = a_2.d(_cursor, "boot_minute");
            final List<StepTimestampInfo> _result = new ArrayList<StepTimestampInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StepTimestampInfo _item;
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                final int _tmpSteps;
                _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
                final int _tmpBootMinute;
                _tmpBootMinute = _cursor.getInt(_cursorIndexOfBootMinute);
                _item = new StepTimestampInfo(_tmpId, _tmpSteps, _tmpBootMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.y();
        }
    }

    @Override
    public int deleteAll() {
        this.database.d();
        final k_2 _stmt = this.deleteAllStatement.b();
        this.database.e();
        try {
            final int _result = _stmt.o();
            this.database.D();
            return _result;
        } finally {
            this.database.i();
            this.deleteAllStatement.h(_stmt);
        }
    }

    /**
     * Changes every row with this boot_minute. When none exists, nothing is inserted.
     */
    @Override
    public int updateSteps(final int bootMinute, final int steps) {
        this.database.d();
        final k_2 _stmt = this.updateStepsStatement.b();
        int _argIndex = 1;
        // steps fills the first placeholder and bootMinute the second, the reverse of the
        // parameter order.
        _stmt.F(_argIndex, steps);
        _argIndex = 2;
        _stmt.F(_argIndex, bootMinute);
        this.database.e();
        try {
            final int _result = _stmt.o();
            this.database.D();
            return _result;
        } finally {
            this.database.i();
            this.updateStepsStatement.h(_stmt);
        }
    }
}
