/*
 * Helpers for the news podcast feature: a lowercase locale tag, yyyy-MM-dd date strings, checks on
 * the active network's transports, reading today's podcast refresh flag, and conversions between
 * Podcast, MediaItem and NewsPodcast. The date helpers feed the rest: both Podcast conversions
 * pass createTime through toDateString, and refreshPodcasts uses todayDate as its key. Apart from
 * the lazily built scope, the object holds no state.
 */
package news.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.Uri
import androidx.media3.common.MediaItem
import app.media.session.MediaItemFactory
import com.taltato.hearthstone.R
import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.bean.Podcast
import com.taltato.news_service.database.PodcastRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

object NewsUtil {

    /**
     * Built on first access; because the context holds a plain Job, a failing child coroutine
     * cancels the whole scope and its other children.
     */
    val scope by lazy { CoroutineScope(Dispatchers.Default + Job()) }

    @JvmStatic
    fun currentLocaleTag(): String {
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country
        val script = locale.script
        // Locale.script is empty rather than null when absent, so language en with country US
        // gives en-us, and zh with TW and script Hant gives zh-tw-hant; an empty country still
        // leaves the dash, as in en-.
        val localeTag = if (script.isNullOrEmpty()) "$language-$country" else "$language-$country-$script"
        return localeTag.lowercase()
    }

    fun String.toDateString() : String {
        // The receiver must match yyyy-MM-dd HH:mm:ss or parse throws ParseException; on success
        // the time-of-day part is dropped.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(this)
        val pattern = "yyyy-MM-dd"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    fun todayDate(): String {
        val pattern = "yyyy-MM-dd"
        // Uses the device's current time and its default time zone and locale.
        val now = Calendar.getInstance().time
        val today = SimpleDateFormat(pattern, Locale.getDefault()).format(now)
        AppLogger.log("NewsUtil", "Today's date: $today")
        return today
    }

    fun hasAnyNetwork(connectivityManager: ConnectivityManager?): Boolean {
        val currentNetwork = connectivityManager?.activeNetwork
        val caps = connectivityManager?.getNetworkCapabilities(currentNetwork)

        // Only Wi-Fi or cellular transport counts, so an Ethernet-only network gives false; a null
        // manager, no active network or missing capabilities also give false through the safe
        // calls.
        return (caps?.hasTransport(TRANSPORT_WIFI) == true || caps?.hasTransport(
            TRANSPORT_CELLULAR) == true)
    }

    fun hasWifiNetwork(connectivityManager: ConnectivityManager?): Boolean {
        val currentNetwork = connectivityManager?.activeNetwork
        val caps = connectivityManager?.getNetworkCapabilities(currentNetwork)

        return (caps?.hasTransport(TRANSPORT_WIFI) == true)
    }

    /**
     * Suspends until the repository's refresh-flag flow for today's date key emits once, then
     * returns that first value.
     */
    suspend fun refreshPodcasts(context: Context) = run {
        val today = todayDate()
        PodcastRepository.getPodcastRefreshFlagFlow(context, today).first()
    }

    suspend fun todayRefreshed(context: Context) = refreshPodcasts(context)

    fun MediaItem.mediaItemToNewsPodcast(id : Int, progress: Double, playbackTime : Long, totalTime : Long): NewsPodcast {
        // The caller supplies the id and playback figures; a missing title or artist becomes an
        // empty string.
        return NewsPodcast(id, this.mediaMetadata.title?.toString() ?: "", this.mediaMetadata.artist?.toString() ?: "", progress, playbackTime, totalTime)
    }

    fun Podcast.podcastToNewsPodcast(): NewsPodcast {
        val title = this.title ?: ""
        val createDate = this.createTime?.toDateString() ?: ""

        // A podcast not yet in playback gets id -1 and zero progress and times; a missing title or
        // createTime becomes an empty string.
        return NewsPodcast(-1, title, createDate, 0.0, 0L, 0L)
    }

    fun Podcast.podcastToMediaItem(context: Context): MediaItem {
        val title = this.title ?: ""
        val id = this.id.toString()
        // Unlike podcastToNewsPodcast, a missing createTime stays null here instead of becoming an
        // empty string.
        val createDate = this.createTime?.toDateString()

        val category = this.categoryId
        val link = this.link
        // The link string goes to Uri.parse as it is, without any check.
        val uri = Uri.parse(link)

        val placeholder = R.drawable.news_podcast_cover
        // Every item gets the same bundled cover drawable as artwork, passed as a resource URI.
        val artwork = MediaItemFactory.getResourceUri(context, placeholder)

        return MediaItemFactory.buildMediaItem(title, id, createDate, category, uri, artwork)
    }
}
