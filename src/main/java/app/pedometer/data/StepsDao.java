/*
 * Declares storage for StepsInfo records over time ranges; the default methods are alternate names
 * that forward to insert, findInRange, deleteInRange and update with unchanged arguments.
 */
package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.StepsInfo;

import java.util.List;

public interface StepsDao {
    void insert(StepsInfo daily);

    List<StepsInfo> findInRange(long start, long end);

    void deleteInRange(long start, long end);

    void update(StepsInfo stepsInfo);

    default void insertSteps(StepsInfo daily) { insert(daily); }

    default List<StepsInfo> getStepsBetween(long start, long end) { return findInRange(start, end); }

    default void deleteStepsBetween(long start, long end) { deleteInRange(start, end); }

    default void updateSteps(StepsInfo stepsInfo) { update(stepsInfo); }
}
