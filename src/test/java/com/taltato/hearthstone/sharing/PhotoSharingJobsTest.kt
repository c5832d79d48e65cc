package com.taltato.hearthstone.sharing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.sharehistory.ShareHistoryBaseFragment
import app.sticker.ShareReactFragment
import com.taltato.cardservice.bean.AccountInfo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.view.LineNumberIndicator as SheetIndicator
import com.taltato.hearthstone.base.brarefen.interaction.view.history.ShareHistoryActivity
import com.taltato.hearthstone.photo.brarefen.interaction.ui.LineNumberIndicator as PhotoIndicator
import com.taltato.hearthstone.photo.ui.PhotosSelectActivity
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionMessagePhotoBean
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewPhotoBean
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import com.taltato.hearthstone.photo.brarefen.strategy.AddPhotoStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import fragment.registry.FragmentRegistry
import host.CardHost
import host.MediaStoreProvider
import host.Network
import host.SharingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The photo card's sharing jobs after the first share (the share itself and the download retry: SharingCardsTest). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoSharingJobsTest {
    private lateinit var host: CardHost
    private val server = SharingServer().start().install()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = RuntimeEnvironment.getApplication()
        FragmentRegistry::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(FragmentRegistry, HashMap<String, Class<*>>())
        // WorkManager keeps its first app for the JVM: each test's app gets its own.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        Network.setOnline(RuntimeEnvironment.getApplication(), true)
        host = CardHost().install()
        host.service.account = AccountInfo("owner", true, null, "Owner", null, "IN", "token-1")
    }

    /** Waits (real time, settling the host) until [check] holds; fails if it never does. */
    private fun await(check: () -> Boolean) {
        repeat(60) { if (check()) return; host.settle(500) }
        assertTrue(check())
    }

    private fun copies(id: Int) = File(host.context.filesDir, "picture/normal/$id").listFiles().orEmpty()
    private fun photoPosts() = server.posts.filter { it.postType == 1 }
    private fun card(id: Int) = host.lastCard(id)!!.tree().getJSONArray("view_info").toString()
    private fun photosShown(id: Int) = Regex("\"setImageURI\"").findAll(card(id)).count()
    private fun call(id: Int, method: String, vararg extras: Pair<String, Any>) = host.call(id, method, bundleOf("key_share_id" to "s1", *extras))
    /** The host: the card is on the home screen, and it should sync its stickers. */
    private fun syncStickers(id: Int) {
        call(id, "onActionAddOrRemoveBrareFen", "action_add_widget" to true)
        call(id, "onBrareFenStateChange", "share_state" to 2, "notify_sync_sticker" to true)
    }

    /** Opens the share sheet's action (SHORTCUT_PHOTO / SHORTCUT_CAMERA) and answers it with a new image. */
    private fun addFromShareSheet(action: String, id: Int, name: String) {
        val intent = Intent(action).setPackage(host.context.packageName).putExtra("widgetId", id).putExtra("from", 1)
        val type = Class.forName(host.context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        @Suppress("UNCHECKED_CAST")
        val picker = Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()
        MediaStoreProvider.answerPicker(picker, listOf(MediaStoreProvider.insertImage(host.context, name, 200, 300).lastPathSegment!!.toLong()))
        host.runStartedServices()
    }

    private fun history(id: Int): ShareHistoryBaseFragment {
        val intent = Intent().putExtra("key_widget_id", id).putExtra("key_widget_type", RECT)
        val screen = Robolectric.buildActivity(ShareHistoryActivity::class.java, intent).setup().visible().get() as FragmentActivity
        host.settle()
        return screen.supportFragmentManager.findFragmentByTag("ShareHistory") as ShareHistoryBaseFragment
    }

    /**
     * One owner and one friend through these jobs, in one test: the app keeps its photo agents, WorkManager
     * and card stores per widget id for the process, while each test has a new app (see SharingCardsTest).
     */
    @Test
    fun photoCardSharingJobs() {
        // The owner shares a picked photo as s1; the friend's card gets its copy.
        val owner = host.addWidget(RECT, 2, 2)
        val picked = MediaStoreProvider.insertImage(host.context, "beach", 300, 300)
        val screen = Robolectric.buildActivity(PhotosSelectActivity::class.java, Intent().putExtra("widget_id", owner)).setup().get()
        host.advanceClock(2_000)
        screen.findViewById<View>(R.id.iv_add_photo).performClick()
        MediaStoreProvider.answerPicker(screen, listOf(picked.lastPathSegment!!.toLong()))
        host.runStartedServices()
        call(owner, "notifyBrareFenUploadRes")
        await { photoPosts().isNotEmpty() }
        // The friend's card: the same phone, the friend's account.
        val ownerAccount = host.service.account
        host.service.account = AccountInfo("friend", true, null, "Friend", null, "IN", "token-2")
        val friend = host.addWidget(RECT, 2, 2)
        call(friend, "createBrareFen")
        // The friend's card is placed on the home screen (the owner's was when shared).
        call(friend, "onActionAddOrRemoveBrareFen", "action_add_widget" to true)
        await { copies(friend).isNotEmpty() }
        host.service.account = ownerAccount

        // A camera shot from the share sheet goes to S3 and the server; the host passes it on to the friend.
        addFromShareSheet("com.taltato.action.SHORTCUT_CAMERA", owner, "shot")
        await { server.objects.size == 2 && photosShown(owner) == 2 }
        await { copies(friend).size == 2 && photosShown(friend) == 2 }

        // The friend reacts to the photo shown from its share sheet (a sticker, then send).
        host.service.addSticker("heart", Uri.parse("content://com.taltato.cardservice/sticker/heart_1.png"))
        val sheet = history(friend)
        await { sheet.previewList.any { (it as InteractionPreviewPhotoBean).imageInfo != null } }
        sheet.requireView().findViewById<View>(R.id.bt_react).performClick()
        host.settle()
        val react = sheet.childFragmentManager.findFragmentByTag("ShareReactFragment") as ShareReactFragment<*>
        react.binding.viewPager.findViewById<View>(R.id.iv1).performClick()
        react.binding.sendReaction.performClick()
        await { server.posts.any { it.postType == 2 && it.postSticker!!["shareImageId"] in photoPosts().map { p -> p.id } } }
        // The reaction names the photo's S3 object, found by the photo's image id.
        val reaction = server.posts.first { it.postType == 2 }.postSticker!!
        assertEquals(photoPosts().first { it.id == reaction["shareImageId"] }.postImage!!["s3Key"], reaction["shareImageUrl"])
        // Told to sync its stickers, the owner's card shows it, and so does the owner's history.
        repeat(12) { server.add("s1", "friend", 2, postSticker = server.posts.first { it.postType == 2 }.postSticker) }
        syncStickers(owner)
        await { card(owner).contains("set_sticker") && card(owner).contains("\"setStickerVisible\":true") }
        // The history loads page by page (10 of the 15 posts, the rest when scrolled to the end).
        val ownerSheet = history(owner)
        await { ownerSheet.messageList.size >= 10 }
        assertEquals(10, ownerSheet.messageList.size)
        assertTrue(ownerSheet.messageList.filterIsInstance<InteractionMessagePhotoBean>().any { it.stick?.stickerCode == "heart" })
        ownerSheet.loadMoreData()
        await { ownerSheet.messageList.size > 10 }
        // The settings' switch hides the reactions on the card.
        ownerSheet.requireView().findViewById<View>(R.id.iv_share_dialog_setting).performClick()
        host.settle()
        val settings = ownerSheet.childFragmentManager.findFragmentByTag("ShareHistorySettingsFragment")!!
        val prefs = settings.childFragmentManager.findFragmentById(R.id.fragment_container_view) as PreferenceFragmentCompat
        prefs.findPreference<TwoStatePreference>("react_prefs")!!.performClick()
        host.advanceClock(500)
        await { !card(owner).contains("\"setStickerVisible\":true") }

        // With the network down a photo added on the owner's card waits, and goes up when it returns.
        Network.setOnline(host.context, false)
        addFromShareSheet("com.taltato.action.SHORTCUT_PHOTO", owner, "hills")
        host.settle(1500)
        assertEquals(2, server.objects.size)
        Network.setOnline(host.context, true)
        await { server.objects.size == 3 }
        // The friend removes the card: its copies and share records go; so do the owner's when it stops sharing.
        val dao = SharePhotoDatabase.getInstance(host.context).sharePhotoDao()
        fun records(id: Int) = runBlocking(Dispatchers.IO) { dao.queryRecordsByWidgetId(id).size }
        host.deleteWidget(friend)
        await { copies(friend).isEmpty() && records(friend) == 0 }
        assertTrue(records(owner) > 0)
        call(owner, "onBrareFenStateChange", "share_state" to 0)
        await { records(owner) == 0 }

        // A share task with nothing to queue frees the next; the widget's update cancels a run that waits.
        Network.setOnline(host.context, false)
        val runs = CoroutineScope(Dispatchers.IO).launch {
            AddPhotoStrategy.runTask(host.context, "s1", owner, Bundle())
            AddPhotoStrategy.runTask(host.context, "s1", owner, bundleOf("add_photo_path" to arrayOf("/sdcard/a.jpg")))
        }
        await { runs.isCompleted }
        AddPhotoStrategy.updateWidget(host.context, owner)
        fun states() = WorkManager.getInstance(host.context).getWorkInfosForUniqueWork(AddPhotoStrategy.getUniqueName(owner)).get().map { it.state }
        await { states() == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun pageIndicatorsFitTheirDotsAndMarkTheFirstPageAtTheLeft() {
        fun firstDot(indicator: View): Int {
            val wrap = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST)
            indicator.measure(wrap, wrap)
            indicator.layout(0, 0, indicator.measuredWidth, indicator.measuredHeight)
            val bitmap = Bitmap.createBitmap(indicator.measuredWidth, indicator.measuredHeight, Bitmap.Config.ARGB_8888)
            indicator.draw(Canvas(bitmap))
            return bitmap.getPixel(indicator.measuredHeight / 2, indicator.measuredHeight / 2)
        }
        val sheets = SheetIndicator(host.context).apply { setPointCount(3) }
        val photos = PhotoIndicator(host.context).apply { setPointCount(3) }
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(firstDot(sheets), firstDot(photos)))
        // A new count after layout measures both again for the new dots.
        sheets.setPointCount(4)
        photos.setPointCount(4)
        assertEquals(listOf(true, true), listOf(sheets.isLayoutRequested, photos.isLayoutRequested))
    }

    companion object {
        const val RECT = "com.taltato.hearthstone.authority.PHOTO.rectangle"
    }
}
