/*
 * Drives NewsReporterSettingActivity opened for widget 1. The terms dialog comes first. Agreeing
 * stores the agreement, sets RESULT_OK and leads to the category list, where a click selects a
 * category. Declining finishes the screen with RESULT_CANCELED and stores nothing. setUp clears
 * the stored agreement, because the store outlives a test's app. until only polls; callers assert
 * afterwards.
 */
package com.taltato.hearthstone.news

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.branotra.NewsCategoryStore
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.news.ui.NewsReporterSettingActivity
import com.taltato.news_service.database.PodcastRepository
import host.CardHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewsSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        CardHost().install()
        // The settings store outlives a test's app in one JVM.
        runBlocking { NewsCategoryStore.setTermsAgreed(app, false) }
    }

    /**
     * Reads the stored categories on the IO dispatcher and keeps the ids of those marked selected.
     */
    private fun selected() = runBlocking(Dispatchers.IO) { PodcastRepository.loadCategories(app).filter { it.isSelected }.map { it.categoryId } }

    private fun open() = Robolectric.buildActivity(NewsReporterSettingActivity::class.java,
        Intent(app, NewsReporterSettingActivity::class.java).putExtra("widget_id", 1)).setup()

    /** Runs the screen's coroutines (database reads on IO) until [done], at most 5 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Idling the main looper runs the screen's posted work, and the 50 ms sleep gives
        // IO-thread reads time to post their results.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test
    fun acceptTermsAndChooseCategories() {
        val screen = open()
        until { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.agree_button).performClick()
        until { runBlocking { NewsCategoryStore.isTermsAgreed(app) } }
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
        val list = screen.get().findViewById<RecyclerView>(R.id.rv_news_category)
        // Waits until the list has more than two items and position 1 is bound, since
        // findViewHolderForAdapterPosition returns null for an unbound position.
        until { (list.adapter?.itemCount ?: 0) > 2 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.category_item).performClick()
        // The test pauses the screen before polling the database for the choice.
        screen.pause()
        until { selected().isNotEmpty() }
        assertEquals(listOf(2), selected()) // the first category: business
    }

    @Test
    fun declinedTermsCloseTheScreenWithoutAChoice() {
        val screen = open()
        until { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.disagree_button).performClick()
        // Declining finishes the activity at once, with no further looper work.
        assertTrue(screen.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).resultCode)
        assertFalse(runBlocking { NewsCategoryStore.isTermsAgreed(app) })
    }
}
