package refresh

import android.content.Context
import news.util.NewsUtil

/**
 * When the news podcasts are due for a new fetch.
 */
object RefreshPolicy {
    /**
     * Due after the daily refresh time (05:00) while today is not yet marked refreshed; a missing
     * flag counts as not refreshed.
     */
    suspend fun shouldRefresh(context: Context): Boolean =
        app.news.util.NewsUtil.isAfterRefreshTime() && NewsUtil.refreshPodcasts(context) != true
}
