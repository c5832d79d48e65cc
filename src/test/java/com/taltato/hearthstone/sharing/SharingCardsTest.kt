package com.taltato.hearthstone.sharing

import android.content.Intent
import android.os.Bundle
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.ui.PhotosSelectActivity
import com.taltato.hearthstone.base.brarefen.interaction.view.history.ShareHistoryActivity
import fragment.registry.FragmentRegistry
import host.CardHost
import host.Network
import host.MediaStoreProvider
import host.SharingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
        org.robolectric.shadows.ShadowLog.stream = System.out
        // The registry is process-wide and refuses a second registration; each test starts a new app.
        FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(FragmentRegistry, java.util.WeakHashMap<String, Class<*>>())
        server.reset()
        Network.setOnline(RuntimeEnvironment.getApplication(), true)
        host = CardHost().install()
        host.service.account = AccountInfo("owner", true, null, "Owner", null, "IN", "token-1")
    }

    /** The app's photo managers are per widget id and process-wide: remove this test's cards as a user would. */
    @After
    fun tearDown() = host.service.widgets().forEach { host.deleteWidget(it.id) }

    private fun share(id: Int, method: String, shareId: String) =
        host.call(id, method, Bundle().apply { putString("key_share_id", shareId) })

    /** Waits (real time) until [check] holds, settling the host between tries. */
    private fun await(check: () -> Boolean) {
        repeat(60) { if (check()) return; host.settle(500) }
    }

    private fun photos(id: Int): List<String> =
        Regex("\"setImageURI\":\"([^\"]+)\"").findAll(host.lastCard(id)!!.tree().toString()).map { it.groupValues[1].replace("\\/", "/") }.toList()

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

    @Test
    fun sharedPhotoCardReachesFriendsCard() {
        sharedOwner("s1")
        assertEquals(1, server.objects.size)
        val friend = host.addWidget(RECT, 2, 2)
        share(friend, "createBrareFen", "s1")
        await { photos(friend).isNotEmpty() }
        println("FRIEND photos=${photos(friend)}")
        // The friend's card shows its own downloaded copy of the owner's photo.
        assertTrue(photos(friend).first().contains("/$friend/"))
    }

    @Test
    fun historyLoadsPageByPage() {
        // Widget ids restart with each host while the app's photo records live for the JVM: this owner is widget 3.
        repeat(2) { host.addWidget("com.taltato.hearthstone.authority.PHOTO.circle") }
        val owner = sharedOwner("s2")
        val image = server.posts.first { it.shareId == "s2" }.id
        repeat(12) { server.add("s2", "friend", 2, postSticker = mapOf("shareImageId" to image, "stickerCode" to "heart$it", "extraInfo" to "{}")) }
        val screen = Robolectric.buildActivity(ShareHistoryActivity::class.java, Intent()
            .putExtra("key_widget_id", owner).putExtra("key_widget_type", RECT)).setup().get()
        await { server.requests.any { it.startsWith("post/v1/getPostsByPage") } }
        host.settle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("ShareHistory")!!
        val list = sheet.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_share_history)
        println("HISTORY count=${list.adapter?.itemCount} requests=${server.requests}")
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        host.settle()
        await { server.requests.count { it.startsWith("post/v1/getPostsByPage") } > 1 }
        host.settle()
        println("HISTORY2 count=${list.adapter?.itemCount} requests=${server.requests}")
    }

    companion object {
        const val RECT = "com.taltato.hearthstone.authority.PHOTO.rectangle"
        /** One server for the JVM: the app keeps its first base URL. */
        val server: SharingServer by lazy { SharingServer().start().install() }
    }
}
