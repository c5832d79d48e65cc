/*
 * Declares storage for step counts by boot minute: insert, range lookup, full wipe and per-minute
 * step updates.
 */
package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.StepTimestampInfo;

import java.util.List;

public interface StepTimestampDao {
    long insert(StepTimestampInfo stepTimestampInfo);

    List<StepTimestampInfo> findByBootMinuteRange(int startBootMinute, int endBootMinute);

    int deleteAll();

    int updateSteps(int bootMinute, int steps);
}
