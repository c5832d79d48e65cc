/*
 * Calls PodcastRepository.startRequestGetNewsTask directly against a local NewsServer and checks
 * both the returned PodcastResult and podcastUpdatedFlow. A server is built and started for each
 * test instance and stopped after each test. Its episode list mixes category 0 intro and outro
 * episodes with one episode each in categories 2 and 3.
 */
package com.taltato.hearthstone.news

import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.news_service.bean.NewsCategory
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.database.PodcastResult
import host.NewsServer
import host.NewsServer.Episode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The podcast fetch the news card rests on, against the news server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NewsPodcastsTest {
    private val app = RuntimeEnvironment.getApplication().also { HearthStoneApplication.appContext = it }
    private val server = NewsServer().start().install().apply {
        episodes = listOf(
            Episode(9, "News Reporter - Outro", 0), Episode(1, "Markets rally", 2),
            Episode(2, "New chip unveiled", 3), Episode(8, "News Reporter - Intro", 0),
        )
    }

    @After
    fun tearDown() = server.stop()

    private fun fetch(vararg ids: Int) = runBlocking(Dispatchers.IO) {
        // Each id becomes a selected NewsCategory named "C" plus the id. Both boolean flags are
        // passed as true.
        PodcastRepository.startRequestGetNewsTask(app, true, true, ids.map { NewsCategory(it, "C$it", true) })
    }

    @Test
    fun chosenCategoriesGetTheirEpisodesBetweenIntroAndOutro() {
        val result = fetch(3) as PodcastResult.Success
        assertEquals(listOf("News Reporter - Intro", "New chip unveiled", "News Reporter - Outro"), result.podcast.map { it.title })
        // The repository also publishes the fetched list on podcastUpdatedFlow, the same list the
        // call returned.
        assertEquals(result.podcast, PodcastRepository.podcastUpdatedFlow.value.podcast)
        assertTrue(server.requests.contains("NewsReporter/api/v1/getNews"))
    }

    @Test
    fun wrongKeyIsRefused() {
        // Sets the system property that ShadowSecurityConfig names for news_service to "other".
        // The fetch then yields Failure and leaves the flow's list empty.
        System.setProperty(host.ShadowSecurityConfig.property("news_service", 1), "other")
        assertEquals(PodcastResult.Failure, fetch(2))
        assertTrue(PodcastRepository.podcastUpdatedFlow.value.podcast.isEmpty())
    }
}
