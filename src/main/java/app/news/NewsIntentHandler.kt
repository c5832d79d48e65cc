/*
 * Receives test command intents and passes their extras to PodcastRepository. A "state" extra sets
 * the news state, a "podcast" string is parsed and stored as a debug podcast, and a "forceUpdate"
 * flag triggers a server fetch. Each repository call runs in a coroutine launched on an
 * AppDispatchers scope, so onCommand returns before the work finishes.
 */
package app.news

import android.content.Context
import android.content.Intent
import android.util.Log
import app.news.util.NewsUtil.parsePodcasts
import com.taltato.news_service.bean.PodcastUpdatedParam
import com.taltato.news_service.database.PodcastRepository
import kotlinx.coroutines.launch
import testcommand.CommandReceiver
import unnamed.AppDispatchers

class NewsIntentHandler(context: Context) : CommandReceiver(context) {
    private val TAG = "TestNewsReporter"
    override val commandName: String
        get() = TAG

    override fun onCommand(intent: Intent) {
        // Keys are checked in the order state, podcast, forceUpdate, and only the first one
        // present is handled. No extras, or a null podcast string, launches nothing.
        intent.extras?.apply {
            if (containsKey("state")) {
                val state = getInt("state")
                Log.d(TAG, "receive state $state")
                AppDispatchers.commandScope().launch {
                    PodcastRepository.setNewsState(state, context)
                }
            } else if (containsKey("podcast")) {
                val podcastStr = getString("podcast")
                // Bundle.getBoolean returns false when isTriggeredByUser is absent.
                val isTriggeredByUser = getBoolean("isTriggeredByUser")
                podcastStr?.let {
                    val podcasts = it.parsePodcasts()
                    AppDispatchers.podcastScope().launch {
                        PodcastRepository.setDebugPodcast(
                            PodcastUpdatedParam(
                                isTriggeredByUser,
                                podcasts,
                            )
                        )
                    }
                }
            } else if (containsKey("forceUpdate")) {
                val forceUpdate = getBoolean("forceUpdate")
                AppDispatchers.commandScope().launch {
                    PodcastRepository.fetchPodcastsFromServer(
                        context,
                        true,
                        if (forceUpdate) 3 else 2,
                        PodcastRepository.loadCategories(context)
                    )
                }
            }
        }
    }
}
