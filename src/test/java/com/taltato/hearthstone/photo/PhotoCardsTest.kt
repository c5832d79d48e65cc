package com.taltato.hearthstone.photo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import android.os.Looper
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.viewpager2.widget.ViewPager2
import app.onlineconfig.api.MultiRecordStore
import app.photo.PhotoManagerImpl
import app.photo.PhotoManagers
import app.photosettings.PhotosSettingRepo
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.ui.CirclePhotoSettingActivity
import com.taltato.hearthstone.photo.ui.PhotoShowActivity
import com.taltato.hearthstone.photo.ui.PhotoTransparentActivity
import com.taltato.hearthstone.photo.ui.PhotosSelectActivity
import facecrop.FaceCropper
import host.CardHost
import host.MediaStoreProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCardsTest {
    private lateinit var host: CardHost

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = RuntimeEnvironment.getApplication()
        host = CardHost().install()
    }

    /** The app's per-widget caches outlive a test (widget ids start at 1 again): the widgets go, and so do they. */
    @After
    fun tearDown() {
        host.service.widgets().map { it.id }.forEach {
            host.deleteWidget(it)
            host.settle()
            PhotoManagerImpl.getInstance(host.context, 0).removeCache(it)
            PhotoManagers.removeCache(it)
            MultiRecordStore.obtain(host.context, it).removeCache(it)
        }
    }

    private fun lastPush(id: Int) = host.cards().last { it.widgetId == id }.tree()

    /** The image uris of the card's photo pager (the lock-screen copy with [simple]). */
    private fun pages(id: Int, simple: Boolean = false): List<String> {
        var card = host.lastCard(id)!!.tree()
        if (simple) card = card.getJSONObject("simple_card_info")
        val pager = views(card, "view_pager").first { it.has("adapter_data") }
        return views(pager, "iv").mapNotNull { it.opt("setImageURI")?.toString() }
    }

    private fun views(node: Any?, name: String): List<JSONObject> {
        val id = host.viewId(name)
        val found = ArrayList<JSONObject>()
        fun walk(n: Any?) {
            when (n) {
                is JSONObject -> { if (n.optInt("view_id") == id) found.add(n); n.keys().forEach { walk(n.get(it)) } }
                is JSONArray -> for (i in 0 until n.length()) walk(n.get(i))
            }
        }
        walk(node)
        return found
    }

    /** A circle card with photos picked in PhotosSelectActivity: one with a face right of centre, one without. */
    private fun cardWithPhotos(): Int {
        val id = host.addWidget(CIRCLE, 2, 2)
        val face = MediaStoreProvider.insertImage(host.context, "face", 400, 300, Triple(300, 150, 60))
        val plain = MediaStoreProvider.insertImage(host.context, "plain", 300, 400)
        val screen = Robolectric.buildActivity(PhotosSelectActivity::class.java, Intent().putExtra("widget_id", id)).setup().get()
        screen.findViewById<View>(R.id.iv_add_photo).performClick()
        MediaStoreProvider.answerPicker(screen, listOf(face, plain).map { it.lastPathSegment!!.toLong() })
        host.runStartedServices()
        // Saving the pictures (decode, face crop, grayscale copy) takes a while off the main thread.
        repeat(100) { if (pages(id).size == 2) return id; Thread.sleep(100); host.settle() }
        return id
    }

    private fun bitmapOf(uri: String): Bitmap =
        host.context.contentResolver.openInputStream(Uri.parse(uri))!!.use { BitmapFactory.decodeStream(it) }

    private fun isSkin(pixel: Int): Boolean {
        val cr = 128 + 0.5 * Color.red(pixel) - 0.418688 * Color.green(pixel) - 0.081312 * Color.blue(pixel)
        return cr in 133.0..173.0
    }

    /**
     * One card through all of its jobs: picking and saving photos is slow, and the app's per-widget
     * state outlives a test, so one test carries the card through them.
     */
    @Test
    fun pickedPhotosShowSwipeOpenFullScreenAndGoGray() {
        // The picked photos show, each cropped around its face where there is one.
        val id = cardWithPhotos()
        val uris = pages(id)
        assertEquals(2, uris.size)
        val centres = uris.map { bitmapOf(it).let { b -> b.getPixel(b.width / 2, b.height / 2) } }
        assertEquals(1, centres.count { isSkin(it) })

        // A swipe to position 3 of 2 photos is photo 1; the timer moves on to the next one.
        host.pageSelected(id, "view_pager", 3)
        assertEquals(1, views(lastPush(id), "view_pager").first().optInt("setCurrentItem"))
        host.refresh(id, "onPeriodRefresh")
        assertTrue(views(lastPush(id), "view_pager").first().has("scrollToNext"))

        // A tap opens the trampoline, then the full-screen viewer paging through the card's photos.
        val tap = host.firePendingIntent(id, "pt_container")!!
        assertEquals("com.taltato.hearthstone.action.PHOTO_TRANSPARENT", tap.action)
        var trampoline = Robolectric.buildActivity(PhotoTransparentActivity::class.java, tap).setup().get()
        host.settle()
        val show = shadowOf(trampoline).nextStartedActivity
        assertEquals("com.taltato.hearthstone.action.PHOTO_SHOW", show.action)
        val screen = Robolectric.buildActivity(PhotoShowActivity::class.java, show).setup().get()
        host.settle()
        assertEquals(2, screen.findViewById<ViewPager2>(R.id.vp2).adapter!!.itemCount)

        // Grayscale preview on: the lock-screen copy shows the grayscale pictures.
        val settings = Robolectric.buildActivity(CirclePhotoSettingActivity::class.java, Intent().putExtra("widget_id", id)).setup().get()
        val prefs = settings.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        prefs.findPreference<TwoStatePreference>("grayscale_preview")!!.performClick()
        host.settle()
        val gray = pages(id, simple = true)
        assertEquals(2, gray.size)
        assertTrue(gray.all { it.contains("/mono/") })

        // With its links to the originals lost, the path check (PhotosPathCheckService) finds them in the gallery again.
        runBlocking { PhotosSettingRepo.clearOriginUri(host.context, id) }
        fun origins() = JSONObject(runBlocking { PhotosSettingRepo.observePhotoOriginUriPath(host.context, id).first() }.ifEmpty { "{}" })
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        host.context.startService(Intent("com.taltato.hearthstone.action.photoPathCheck").setPackage(host.context.packageName))
        host.runStartedServices()
        for (i in 0 until 50) { if (origins().length() == 2) break; Thread.sleep(100); host.settle() }
        val links = origins().let { o -> o.keys().asSequence().map { o.getString(it) }.toSet() }
        assertEquals(setOf(1L, 2L).map { MediaStoreProvider.pickerUri(it).toString() }.toSet(), links)

        // The originals are deleted from the gallery: a tap says so instead of opening the viewer.
        listOf(1L, 2L).forEach { host.context.contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it), null, null) }
        trampoline = Robolectric.buildActivity(PhotoTransparentActivity::class.java, tap).setup().get()
        host.advanceClock(500)
        val started = generateSequence { shadowOf(trampoline).nextStartedActivity }.map { it.action }.toList()
        assertTrue("com.taltato.hearthstone.action.PHOTO_SHOW" !in started)
        assertEquals(host.context.getString(R.string.photo_origin_not_found),
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
    }

    @Test
    fun emptyCardShowsPlaceholderAndSettingsChangeIt() {
        val id = host.addWidget(CIRCLE, 2, 2)
        assertTrue(pages(id).isEmpty())
        assertTrue(views(host.lastCard(id)!!.tree(), "iv").any { it.has("setImageResource") })

        val screen = Robolectric.buildActivity(CirclePhotoSettingActivity::class.java, Intent().putExtra("widget_id", id)).setup().get()
        val prefs = screen.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        prefs.findPreference<TwoStatePreference>("frame")!!.performClick()
        host.settle()
        assertEquals(1, runBlocking { PhotosSettingRepo.observeFrameOpen(host.context, id).first() })
        assertEquals(View.VISIBLE, views(host.lastCard(id)!!.tree(), "view_shadow").first().optInt("setVisibility"))
        prefs.findPreference<ListPreference>("desktop_as")!!.callChangeListener("2")
        host.settle()
        assertEquals(2, runBlocking { PhotosSettingRepo.observeDesktopAsStyle(host.context, id).first() })
    }

    /** Adding works after the screen is recreated (rotated), and into the last free place of 200. */
    @Test
    fun addAfterRotationAndIntoLastFreePlace() {
        val id = host.addWidget(CIRCLE, 2, 2)
        val ids = (1..200).map { MediaStoreProvider.insertImage(host.context, "p$it", 40, 40).lastPathSegment!!.toLong() }
        val controller = Robolectric.buildActivity(PhotosSelectActivity::class.java, Intent().putExtra("widget_id", id)).setup()
        fun saved() = PhotoManagers.getPhotoManager(host.context, id).getNormalPictures().size
        fun pick(picked: List<Long>, total: Int) {
            Thread.sleep(1000) // the add button ignores a second tap within 800 ms
            controller.get().findViewById<View>(R.id.iv_add_photo).performClick()
            MediaStoreProvider.answerPicker(controller.get(), picked)
            host.runStartedServices()
            repeat(300) { if (saved() == total) return; Thread.sleep(100); host.settle() }
        }
        pick(ids.take(198), 198)
        controller.recreate()
        pick(ids.subList(198, 199), 199)
        assertEquals(199, saved())
        // One free place left: the picker takes a single photo.
        pick(ids.takeLast(1), 200)
        assertEquals(200, saved())
    }

    /** The crop's left edge for a 300x300 crop; the detector answers on the main looper. */
    private fun cropLeft(picture: Bitmap): Float {
        var x = -1f
        CoroutineScope(Dispatchers.Unconfined).launch { x = FaceCropper.findCropOffset(picture, 300f, 300f).x }
        shadowOf(Looper.getMainLooper()).idle()
        return x
    }

    @Test
    fun cropCentresOnFacesAndStaysInsidePicture() {
        val picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(70, 90, 120)) }
        assertEquals(50f, cropLeft(picture))
        Canvas(picture).drawCircle(360f, 150f, 30f, Paint().apply { color = Color.rgb(224, 172, 138) })
        // Centred on the face would pass the right edge: the crop is clamped to it.
        assertEquals(100f, cropLeft(picture))
    }

    companion object {
        const val CIRCLE = "com.taltato.hearthstone.authority.PHOTO.circle"
    }
}
