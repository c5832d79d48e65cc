package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.StepsInfo;

import java.util.List;

/**
 * Step intervals in the steps table, selected by start and end time.
 */
public interface StepsDao {
    void insert(StepsInfo daily);

    List<StepsInfo> findInRange(long start, long end);

    void deleteInRange(long start, long end);

    void update(StepsInfo stepsInfo);
}
