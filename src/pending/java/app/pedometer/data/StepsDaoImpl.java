package app.pedometer.data;

import app.delegate.A_2;
import app.delegate.i_2;
import app.delegate.j_2;
import app.delegate.s_2;
import app.delegate.v_2;

import android.database.Cursor;

import com.taltato.hearthstone.pedometer.db.StepsInfo;

import c1.a_2;
import c1.b_2;
import e1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the steps table. Inserts treat an id of 0 as a new row, while update and delete
 * use the id exactly as given.
 */
public final class StepsDaoImpl implements StepsDao {
    private final s_2 database;

    private final j_2 insertAdapter;

    private final i_2 deleteAdapter;

    private final i_2 updateAdapter;

    private final A_2 deleteInRangeStatement;

    public StepsDaoImpl(s_2 __db) {
        this.database = __db;
        this.insertAdapter = new j_2(__db) {
            @Override
            public String e() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 does not replace
                // a row whose _id is 0. When _id is an INTEGER PRIMARY KEY, SQLite then assigns a
                // fresh value. Any other id replaces the row that holds it.
                return "INSERT OR REPLACE INTO `steps` (`_id`,`start_time`,`start_timezone`,`end_time`,`end_timezone`,`steps`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            public void bind(k_2 stmt, StepsInfo value) {
                stmt.F(1, value.getId());
                stmt.F(2, value.getStartTime());
                if (value.getStartTimeZone() == null) {
                    stmt.l0(3);
                } else {
                    stmt.m(3, value.getStartTimeZone());
                }
                stmt.F(4, value.getEndTime());
                if (value.getEndTimezone() == null) {
                    stmt.l0(5);
                } else {
                    stmt.m(5, value.getEndTimezone());
                }
                stmt.F(6, value.getSteps());
            }
        };
        this.deleteAdapter = new i_2(__db) {
            @Override
            public String e() {
                // Matches on _id alone; the other fields of the entity play no part.
                return "DELETE FROM `steps` WHERE `_id` = ?";
            }

            // Binds the entity's id to the statement parameter.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            public void bind(k_2 stmt, StepsInfo value) {
                stmt.F(1, value.getId());
            }
        };
        this.updateAdapter = new i_2(__db) {
            @Override
            public String e() {
                // This uses OR ABORT, unlike the REPLACE used for inserts. A constraint clash
                // fails the statement and undoes its changes instead of deleting the other row.
                // There is no nullif here, so an id of 0 targets _id 0 literally.
                return "UPDATE OR ABORT `steps` SET `_id` = ?,`start_time` = ?,`start_timezone` = ?,`end_time` = ?,`end_timezone` = ?,`steps` = ? WHERE `_id` = ?";
            }

            // Binds the entity's fields to the statement parameters.
            @Override
            public void i(k_2 stmt, Object value) {
                bind(stmt, (StepsInfo) value);
            }

            public void bind(k_2 stmt, StepsInfo value) {
                stmt.F(1, value.getId());
                stmt.F(2, value.getStartTime());
                if (value.getStartTimeZone() == null) {
                    stmt.l0(3);
                } else {
                    stmt.m(3, value.getStartTimeZone());
                }
                stmt.F(4, value.getEndTime());
                if (value.getEndTimezone() == null) {
                    stmt.l0(5);
                } else {
                    stmt.m(5, value.getEndTimezone());
                }
                stmt.F(6, value.getSteps());
                stmt.F(7, value.getId());
            }
        };
        this.deleteInRangeStatement = new A_2(__db) {
            @Override
            public String e() {
                // This uses the same condition as findInRange, so it removes exactly the rows that
                // query would return. Keep the two WHERE clauses in step.
                final String _query = "DELETE FROM steps WHERE start_time >= ? AND end_time <= ?";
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
    public void insert(final StepsInfo daily) {
        this.database.d();
        this.database.e();
        try {
            this.insertAdapter.j(daily);
            this.database.D();
        } finally {
            this.database.i();
        }
    }

    @Override
    public List<StepsInfo> findInRange(final long start, final long end) {
        // A row is included only when it lies wholly inside the range, with both ends inclusive. A
        // row crossing either bound is left out, for example start 100 to end 200 excludes a row
        // running 150 to 250. There is no ORDER BY, so the order is not fixed.
        final String _sql = "SELECT * FROM steps WHERE start_time >= ? AND end_time <= ?";
        final v_2 _statement = v_2.d(_sql, 2);
        int _argIndex = 1;
        _statement.F(_argIndex, start);
        _argIndex = 2;
        _statement.F(_argIndex, end);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "_id");
            final int _cursorIndexOfStartTime = a_2.d(_cursor, "start_time");
            final int _cursorIndexOfStartTimeZone = a_2.d(_cursor, "start_timezone");
            final int _cursorIndexOfEndTime = a_2.d(_cursor, "end_time");
            final int _cursorIndexOfEndTimezone = a_2.d(_cursor, "end_timezone");
            final int _cursorIndexOfSteps = a_2.d(_cursor, "steps");
            final List<StepsInfo> _result = new ArrayList<StepsInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StepsInfo _item;
                final int _tmpId;
                // _id is read without a null check because the entity holds it as a plain int.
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
                _tmpSteps = _cursor.getLong(_cursorIndexOfSteps);
                _item = new StepsInfo(_tmpId, _tmpStartTime, _tmpStartTimeZone, _tmpEndTime, _tmpEndTimezone, _tmpSteps);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.y();
        }
    }

    @Override
    public void deleteInRange(final long start, final long end) {
        this.database.d();
        final k_2 _stmt = this.deleteInRangeStatement.b();
        int _argIndex = 1;
        _stmt.F(_argIndex, start);
        _argIndex = 2;
        _stmt.F(_argIndex, end);
        this.database.e();
        try {
            _stmt.o();
            this.database.D();
        } finally {
            this.database.i();
            this.deleteInRangeStatement.h(_stmt);
        }
    }

    @Override
    public void update(final StepsInfo stepsInfo) {
        this.database.d();
        this.database.e();
        try {
            this.updateAdapter.j(stepsInfo);
            this.database.D();
        } finally {
            this.database.i();
        }
    }
}
