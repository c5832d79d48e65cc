/*
 * Declares storage for shared pedometer data keyed by an int source type: reading, inserting,
 * updating and deleting a record, and replacing its widget list or a single widget.
 */
package app.pedometer.data;

import com.taltato.hearthstone.pedometer.db.SharePedometerInfo;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo;
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo;

import java.util.List;

public interface SharePedometerDao {
    void delete(int sourceType);

    void setWidgetList(int sourceType, List<DaldaLioStickerInfo> widgetList);

    void updateWidget(int sourceType, PedometerWidgetInfo widgetInfo);

    SharePedometerInfo getShareInfo(int sourceType);

    void insert(SharePedometerInfo shareInfo);

    void update(SharePedometerInfo shareInfo);
}
