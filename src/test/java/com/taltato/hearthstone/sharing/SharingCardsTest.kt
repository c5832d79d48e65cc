package com.taltato.hearthstone.sharing

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.ui.PhotosSelectActivity
import fragment.registry.FragmentRegistry
import app.share.photo.SharePhotoRepository
import host.CardHost
import host.Network
import host.MediaStoreProvider
import host.SharingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingCardsTest {
    private lateinit var host: CardHost

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = RuntimeEnvironment.getApplication()
        // The registry is process-wide and refuses a second registration; each test starts a new app.
        FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(FragmentRegistry, HashMap<String, Class<*>>())
        server.reset()
        Network.setOnline(RuntimeEnvironment.getApplication(), true)
        host = CardHost().install()
        host.service.account = AccountInfo("owner", true, null, "Owner", null, "IN", "token-1")
        // The app keeps photo managers per widget id for the JVM (other tests' cards 1, 2...): start past them.
        repeat(100) { host.service.removeWidget(host.service.addWidget(ComponentName("none", "none"), "none", 0, Bundle()).id) }
    }

    private fun share(id: Int, method: String, shareId: String) =
        host.call(id, method, Bundle().apply { putString("key_share_id", shareId) })

    /** Waits (real time) until [check] holds, settling the host between tries. */
    private fun await(check: () -> Boolean) {
        repeat(60) { if (check()) return; host.settle(500) }
    }

    /** A rectangle photo card with one picked photo, shared by its owner (uploaded to S3 and the server). */
    private fun sharedOwner(shareId: String): Int {
        val owner = host.addWidget(RECT, 2, 2)
        val picked = MediaStoreProvider.insertImage(host.context, "beach", 300, 300)
        val screen = Robolectric.buildActivity(PhotosSelectActivity::class.java, Intent().putExtra("widget_id", owner)).setup().get()
        host.advanceClock(2_000) // past the screen's double-tap guard
        screen.findViewById<android.view.View>(R.id.iv_add_photo).performClick()
        MediaStoreProvider.answerPicker(screen, listOf(picked.lastPathSegment!!.toLong()))
        host.runStartedServices()
        share(owner, "notifyBrareFenUploadRes", shareId)
        await { server.posts.any { it.shareId == shareId } }
        return owner
    }

    /**
     * One owner and one friend through the photo card's sharing jobs. One test: the app keeps its photo share
     * agents (and their files folder) per widget id for the process, and each test has a new app and folder.
     */
    @Test
    fun photoCardSharing() {
        // The owner shares; the photo goes to S3 and the server.
        val owner = sharedOwner("s1")
        assertEquals(1, server.objects.size)
        // The friend's card is made while the network is down: the download waits.
        Network.setOnline(host.context, false)
        val friend = host.addWidget(RECT, 2, 2)
        share(friend, "createBrareFen", "s1")
        host.settle(1500)
        val copies = File(host.context.filesDir, "picture/normal/$friend")
        assertTrue(copies.listFiles().isNullOrEmpty())
        assertEquals(1, server.requests.size)
        // The network returns: the friend's card gets its own downloaded copy of the owner's photo.
        Network.setOnline(host.context, true)
        await { copies.listFiles()?.isNotEmpty() == true }
        assertTrue(copies.listFiles()!!.single().readBytes().contentEquals(server.objects.values.single()))

        // The owner adds a photo from the share sheet (SHORTCUT_PHOTO): it goes to S3 and the server.
        val add = Intent("com.taltato.action.SHORTCUT_PHOTO").setPackage(host.context.packageName).putExtra("widgetId", owner)
        val activity = host.context.packageManager.resolveActivity(add, 0)!!.activityInfo.name
        val picker = Robolectric.buildActivity(Class.forName(activity) as Class<android.app.Activity>, add).setup().get()
        val second = MediaStoreProvider.insertImage(host.context, "hills", 300, 300)
        MediaStoreProvider.answerPicker(picker, listOf(second.lastPathSegment!!.toLong()))
        host.runStartedServices()
        await { server.posts.size == 2 }
        assertEquals(2, server.objects.size)
        assertEquals(2, server.posts.count { it.shareId == "s1" && it.postType == 1 })

        // The owner stops sharing: the card's share state is cleared, so added photos are no longer sent.
        fun sharing() = runBlocking(Dispatchers.IO) { SharePhotoRepository.isInProgress(host.context, owner) }
        assertTrue(sharing())
        host.call(owner, "onBrareFenStateChange", Bundle().apply { putInt("share_state", 0) })
        await { !sharing() }
        assertFalse(sharing())
    }

    companion object {
        const val RECT = "com.taltato.hearthstone.authority.PHOTO.rectangle"
        /** One server for the JVM: the app keeps its first base URL. */
        val server: SharingServer by lazy { SharingServer().start().install() }
    }
}
