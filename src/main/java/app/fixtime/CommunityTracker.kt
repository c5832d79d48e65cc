/*
 * Sends analytics events for community widget activity by packing the widget id and topic details
 * into a Bundle and passing it to AnalyticsTracker.logEvent under a fixed event name. Failure
 * reports are filtered first: nothing is sent while no network is available, for socket timeouts,
 * or for throwables without a message.
 */
package app.fixtime

import android.os.Bundle
import android.text.TextUtils
import app.analytics.AnalyticsTracker
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import android.net.ConnectivityManager
import news.util.NewsUtil
import java.net.SocketTimeoutException

object CommunityTracker {
    fun trackAudioPlay(widgetId: Int, topicId: Int? = null, topicName: String? = null) {
        val bundle = Bundle()
        bundle.putInt("widget_id", widgetId)
        // A null topic id is sent as -100 and a null name as "default topic name", so both keys
        // are always present in the event.
        bundle.putInt("topic_id", topicId ?: -100)
        bundle.putString("topic_name", topicName ?: "default topic name")
        CardLabLogger.debug("trackAudioPlay: $bundle")
        AnalyticsTracker.logEvent("community_play_audio", bundle)
    }

    fun trackClickEvent(widgetId: Int, topicId: Int? = null, topicName: String? = null) {
        val bundle = Bundle()
        bundle.putInt("widget_id", widgetId)
        bundle.putInt("topic_id", topicId ?: -100)
        bundle.putString("topic_name", topicName ?: "default topic name")
        CardLabLogger.debug("trackClickEvent: $bundle")
        AnalyticsTracker.logEvent("Community_click", bundle)
    }

    fun trackRequestFailure(widgetId: Int, throwable: Throwable) {
        // The network check runs before the type check, so any failure raised while offline
        // returns here without being logged.
        if (!NewsUtil.hasAnyNetwork(HearthStoneApplication.getAppContext().getSystemService(ConnectivityManager::class.java))) {
            return
        }

        // do not report the socket time out
        if (throwable is SocketTimeoutException) {
            return
        }
        // TextUtils.isEmpty treats a null message and an empty message alike, so either one drops
        // the report.
        if (!TextUtils.isEmpty(throwable.message)) {
            val bundle = Bundle()
            bundle.putInt("widget_id", widgetId)
            bundle.putString("community_request_fails", throwable.message)
            AnalyticsTracker.logEvent("Community_request", bundle)
        }
    }
}
