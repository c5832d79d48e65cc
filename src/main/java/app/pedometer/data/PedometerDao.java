/*
 * Declares access to per-day pedometer rows, each keyed by a formatted date string and holding
 * steps, target and a play-complete flag. The default methods are aliases over updateSteps and
 * queryByFormatDate, and upsert combines updateSteps with insert.
 */
package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.PedometerInfo;

import java.util.List;

public interface PedometerDao {
    List<PedometerInfo> queryByFormatDateRange(String startFormatDate, String endFormatDate);

    List<PedometerInfo> queryByDateRange(long startDate, long endDate);

    PedometerInfo queryByFormatDate(String formatDate);

    int updateSteps(String formatDate, int steps, int target);

    long insert(PedometerInfo info);

    List<PedometerInfo> queryAll();

    int updatePlayComplete(String formatDate, boolean playComplete);

    default int updateDaySteps(String formatDate, int steps, int target) { return updateSteps(formatDate, steps, target); }

    default PedometerInfo getStepsByDate(String formatDate) { return queryByFormatDate(formatDate); }

    /** Updates the day's row, or inserts one when that day has none yet. */
    default void upsert(String formatDate, int steps, int target) {
        // A count of zero means no row has this formatDate yet; the new row gets a null id, the
        // current time as its date and playComplete false.
        if (updateSteps(formatDate, steps, target) == 0) {
            insert(new PedometerInfo(null, steps, target, System.currentTimeMillis(), false, formatDate));
        }
    }
}
