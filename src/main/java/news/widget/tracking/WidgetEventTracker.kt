/*
 * Builds parameter Bundles for two widget events, logs each locally under TAG, then hands it to
 * AnalyticsEventLogger for asynchronous reporting.
 */
package news.widget.tracking

import android.content.Context
import android.os.Bundle
import com.taltato.news_service.bean.NewsCategory
import news.util.AppLogger

/**
 * 小部件交互跟踪事件
 */
object WidgetEventTracker {

    private const val TAG = "NewsReporterEventTrack"
    private const val EVENT_DAILY_ACTIVE = "news_widget_event"
    private const val EVENT_GENRES = "news_widget_genres"

    /**
     * 发送每日活跃事件
     */
    fun trackDailyActive(context: Context, labelName: String, isActive: Boolean = true) {
        val params = Bundle().apply {
            // The label itself is the key, so isActive=false yields {labelName: 0}.
            putInt(labelName, AnalyticsEventLogger.boolToInt(isActive))
        }
        AppLogger.info(TAG, "trackNewsDailyActive $EVENT_DAILY_ACTIVE: $params")
        AnalyticsEventLogger.logEvent(context, EVENT_DAILY_ACTIVE, params)
    }

    /**
     * 发送新闻类型信息事件
     */
    fun trackGenres(context: Context, widgetId: Int, categories: List<NewsCategory>) {
        val params = Bundle().apply {
            putInt("widget_id", widgetId)
            for (category in categories) {
                // One key per category name, 1 if selected else 0; a repeated name keeps the later
                // value, and a category named widget_id would overwrite the id.
                putInt(category.categoryName, AnalyticsEventLogger.boolToInt(category.isSelected))
            }
        }
        AppLogger.info(TAG, "trackNewsGenres $EVENT_GENRES: $params")
        AnalyticsEventLogger.logEvent(context, EVENT_GENRES, params)
    }
}
