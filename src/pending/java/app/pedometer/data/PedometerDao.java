package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.PedometerInfo;

import java.util.List;

public interface PedometerDao {
    List queryByFormatDateRange(String startFormatDate, String endFormatDate);

    List queryByDateRange(long startDate, long endDate);

    PedometerInfo queryByFormatDate(String formatDate);

    /**
     * Returns the number of updated rows; zero means no row had that date.
     */
    int updateSteps(String formatDate, int steps, int target);

    long insert(PedometerInfo info);

    List queryAll();

    int updatePlayComplete(String formatDate, boolean playComplete);
}
