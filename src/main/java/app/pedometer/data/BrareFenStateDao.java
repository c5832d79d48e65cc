/*
 * Declares the operations on share_widget_state rows, each addressed by widget id, that
 * BrareFenStateDaoImpl carries out.
 */
package app.pedometer.data;

import java.util.List;

public interface BrareFenStateDao {
    long insert(BrareFenState state);

    BrareFenState findByWidgetId(int widgetId);

    List<BrareFenState> findSharing();

    int updateShareState(int widgetId, int shareState);

    int updateWidgetVisible(int widgetId, int widgetVisible);

    int deleteByWidgetId(int widgetId);
}
