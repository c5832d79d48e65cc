/*
 * Checks under Robolectric that application start sets up dependency injection, the city list, the
 * log switch and online config. The single test first looks up two controllers in the Koin graph
 * and one known city in the data model. It then toggles a system setting, signalling the logger's
 * URI to flip debug logging each way. Finally it writes a config file and polls until the
 * blacklist it carries becomes visible.
 */
package com.taltato.hearthstone

import android.provider.Settings
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.DataModel
import com.taltato.hearthstone.clock.bean.City
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playback.CommunityMediaController
import playback2.MediaPlaybackController

@RunWith(RobolectricTestRunner::class)
class HearthStoneApplicationTest {

    @Test
    fun startInitialisesInjectionCitiesLogSwitchAndOnlineConfig() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the application class from the manifest, so the checks below run
        // against its real start code.
        assertTrue(app is HearthStoneApplication)

        val koin = GlobalContext.get()
        assertNotNull(koin.getOrNull<CommunityMediaController>())
        assertNotNull(koin.getOrNull<MediaPlaybackController>())

        // Each item is cast to City, so an item of another type fails the test here.
        assertTrue(DataModel.getDataModel().items.any { (it as City).city == "Dessau" })

        // Each write is followed by notifyChange on the logger's URI, so an observer there can
        // reread the value before the assertion.
        Settings.System.putInt(app.contentResolver, "nt_log_capture", 1)
        app.contentResolver.notifyChange(AppLogger.logCaptureUri, null)
        assertTrue(AppLogger.isDebugEnabled)
        Settings.System.putInt(app.contentResolver, "nt_log_capture", 0)
        app.contentResolver.notifyChange(AppLogger.logCaptureUri, null)
        assertFalse(AppLogger.isDebugEnabled)

        // The online config service (a file here) publishes a newer version: the observer hands it on.
        val file = File(System.getProperty("onlineconfig.dir"), "NT_widget_config.json")
        // mkdirs is needed because the directory named by the onlineconfig.dir property may not
        // exist yet.
        file.parentFile.mkdirs()
        // The version is set high so that this file counts as newer than any config already held.
        file.writeText("""[{"version": 99, "media_player_config": {"app_black_list": ["com.example.player"]}}]""")
        // The config arrives asynchronously, so the test polls every 50 ms for up to 10 s. A
        // timeout surfaces as the assertEquals failure below.
        val deadline = System.currentTimeMillis() + 10_000
        while (OnLineConfigUtils.getMediaPlayerBlackListPkg() != listOf("com.example.player") &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        // The file is removed before the assertion, so a failing run doesn't leave it behind for
        // other tests.
        file.delete()
        assertEquals(listOf("com.example.player"), OnLineConfigUtils.getMediaPlayerBlackListPkg())
    }
}
