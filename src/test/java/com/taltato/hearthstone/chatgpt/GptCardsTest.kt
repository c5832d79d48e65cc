/*
 * Robolectric tests that drive the AI-assistant cards through a CardHost: each test adds a widget
 * or opens a screen, clicks through it, then reads the widget's last card as a JSON tree, fires
 * one of its pending intents, or reads what TalteLinRepository stored. setUp sets the static
 * application context and installs a new host before every test. installGpt makes the package
 * manager report the assistant app as present, and pageLinks reduces a scrollable card to the
 * entry point of each page, which is how most order checks are written. The deep-link test swaps
 * the static online config by reflection and restores it in a finally block.
 */
package com.taltato.hearthstone.chatgpt

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.widget.gpt.CardType
import app.widget.gpt.GptUtils
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.base.onlineconfig.QueryData
import com.taltato.hearthstone.base.onlineconfig.ThirdPartyIntentConfig
import com.taltato.hearthstone.base.onlineconfig.WidgetConfig
import com.taltato.hearthstone.chatgpt.provider.GPTScrollableProvider
import com.taltato.hearthstone.chatgpt.ui.GPTAiDetailActivity
import com.taltato.hearthstone.chatgpt.ui.GPTScrollableConfigureActivity
import com.taltato.hearthstone.chatgpt.ui.GPTStaticConfigureActivity
import gptui.CardAdapter
import host.CardHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import taltelin.TalteLinRepository

@RunWith(RobolectricTestRunner::class)
class GptCardsTest {
    private lateinit var host: CardHost
    /**
     * A getter, so each access reads the current Robolectric application instead of one captured
     * when the instance was created.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        host = CardHost().install()
    }

    /** Installs the AI app with a launcher activity (what the app counts as installed). */
    private fun installGpt(versionCode: Long) {
        val pm = shadowOf(app.packageManager)
        // versionName is derived from the code, for example 100 gives "1.100"; longVersionCode is
        // the number the deep-link test compares against the config's 100.
        pm.installPackage(PackageInfo().apply { packageName = GPT; versionName = "1.$versionCode"; longVersionCode = versionCode })
        // The assistant's card click is expected to start this exact component (see the static
        // card test).
        val main = ComponentName(GPT, "$GPT.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The deep link of each page of the scrollable card, in page order. */
    private fun pageLinks(widgetId: Int): List<String> {
        // Index 1 of view_info is taken to be the pager, and each adapter_data entry is one page
        // whose first action holds the click intent. For example,
        // ".../conversation?entryPoint=camera" yields "camera". substringAfter returns the whole
        // URI when it has no "entryPoint=".
        val pager = host.lastCard(widgetId)!!.tree().getJSONArray("view_info").getJSONObject(1)
        val pages = pager.getJSONArray("adapter_data")
        return (0 until pages.length()).map { i ->
            pages.getJSONObject(i).getJSONArray("action_info").getJSONObject(0)
                .getJSONObject("on_click").getJSONObject("intent").getString("uri").substringAfter("entryPoint=")
        }
    }

    @Test
    fun staticCardOpensTheChosenModeInTheAiApp() {
        installGpt(1)
        val id = host.addWidget(STATIC)
        val screen = Robolectric.buildActivity(GPTStaticConfigureActivity::class.java,
            Intent().putExtra("widget_id", id)).setup().get()
        // Picking the voice option is expected to end the screen with RESULT_OK once the host has
        // settled.
        screen.findViewById<View>(R.id.chatgpt_type_voice).performClick()
        host.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // The app is installed but no online config is set, so the click still carries the https
        // conversation link. It also targets the launcher activity registered by installGpt.
        val started = host.firePendingIntent(id, "container_chatgpt")!!
        assertEquals(ComponentName(GPT, "$GPT.MainActivity"), started.component)
        assertEquals("https://chatgpt.com/conversation?entryPoint=voice_mode", started.dataString)
        // first() reads the flow's current value once, and runBlocking waits for it.
        assertEquals(CardType.voice_mode.ordinal, runBlocking { TalteLinRepository.observeCardType(app, id).first() })
    }

    @Test
    fun scrollableCardPagesFollowTheOrderSetOnItsScreen() {
        val id = host.addWidget(SCROLLABLE)
        // A new scrollable card starts with its pages in the order text, voice_mode, camera.
        assertEquals(listOf("text", "voice_mode", "camera"), pageLinks(id))
        val screen = Robolectric.buildActivity(GPTScrollableConfigureActivity::class.java,
            Intent().putExtra("widget_id", id)).setup().get()
        host.settle()
        val adapter = screen.findViewById<RecyclerView>(R.id.rv_scrollable).adapter as CardAdapter
        // Moving index 0 to 2 in [text, voice_mode, camera] is expected to yield [camera,
        // voice_mode, text]. In other words, the first and last pages trade places.
        adapter.onItemMove(0, 2) // the drag of text below camera, then its drop
        adapter.onItemDropped()
        host.settle()

        assertEquals(listOf("camera", "voice_mode", "text"), pageLinks(id))
        // The card's main click follows the new first page.
        assertEquals("https://chatgpt.com/conversation?entryPoint=camera",
            host.firePendingIntent(id, "container_chatgpt")!!.dataString)
        host.deleteWidget(id)
    }

    @Test
    fun detailScreenAddsTheCardOrOpensTheStorePage() {
        installGpt(1)
        // No widget id extra is passed: the detail screen does not belong to any card.
        val controller = Robolectric.buildActivity(GPTAiDetailActivity::class.java).setup()
        val screen = controller.get()
        val bar = screen.findViewById<View>(R.id.bottom_container)
        assertEquals(View.VISIBLE, bar.visibility)
        screen.findViewById<View>(R.id.action_button).performClick()
        // nextStartedActivity pops the most recent start, so each click is checked against its own
        // intent.
        val add = shadowOf(app).nextStartedActivity
        assertEquals("com.android.launcher3.dragndrop.AddItemActivity", add.component!!.className)
        assertEquals(ComponentName(app, GPTScrollableProvider::class.java),
            add.getParcelableExtra("cardComponentName", ComponentName::class.java))

        shadowOf(app.packageManager).deletePackage(GPT) // removed while the screen is up
        screen.findViewById<View>(R.id.action_button).performClick()
        // Once the package is gone, the same button opens the store page for it instead.
        assertEquals("market://details?id=$GPT", shadowOf(app).nextStartedActivity.dataString)
        // The bar was still visible when the click above ran. It is expected to hide only after a
        // pause and resume.
        controller.pause().resume()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun orderIsKeptPerWidgetWithItsPageUntilTheWidgetIsDeleted() {
        val id = host.addWidget(SCROLLABLE)
        // Stored indexes map onto the default pages: [1, 2, 0] gives voice_mode, camera, text.
        runBlocking { TalteLinRepository.saveCardOrder(app, listOf(1, 2, 0), id) }
        host.pageSelected(id, "chatgpt_viewpager", 2)
        // The re-render at 2x2 must keep both the saved order and the page selected before it
        // (current item 2).
        host.call(id, "updateAppWidget", host.sizeOptions(2, 2))
        assertEquals(listOf("voice_mode", "camera", "text"), pageLinks(id))
        assertEquals(2, host.lastCard(id)!!.tree().getJSONArray("view_info").getJSONObject(1).getInt("setCurrentItem"))

        host.deleteWidget(id)
        // After deletion, the stored order reads back as the default [0, 1, 2].
        assertEquals(listOf(0, 1, 2), runBlocking { TalteLinRepository.observeCardOrder(app, id).first() })
    }

    @Test
    fun deepLinkFollowsTheInstalledVersionOfTheAiApp() {
        // currentConfig is a private static field. Its value is saved here so the finally block
        // can restore it for later tests.
        val field = OnLineConfigUtils::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }
        val saved = field.get(null)
        // The config has three links and one query named "mode=" with three values, plus 100. In
        // the asserts below, 100 still yields the https link and only 101 switches.
        val intent = ThirdPartyIntentConfig(null, null, null, null, null,
            listOf("chatgpt://t?", "chatgpt://v?", "chatgpt://c?"), listOf(QueryData("mode=", listOf("a", "b", "c"))), 100)
        field.set(null, WidgetConfig(1, null, null, intent, null, null))
        // Builds the pending intent for widget 1 and pulls the uri out of its "intent" JSON entry.
        fun link() = JSONObject(GptUtils.createPendingIntent(app, 1, CardType.voice_mode.ordinal).getJsonObject()
            .get("intent").toString()).getString("uri")
        try {
            assertEquals("https://chatgpt.com/conversation?entryPoint=voice_mode", link()) // not installed
            installGpt(100)
            assertEquals("https://chatgpt.com/conversation?entryPoint=voice_mode", link())
            installGpt(101)
            assertEquals("chatgpt://v?mode=b&", link())
        } finally {
            field.set(null, saved)
        }
    }

    companion object {
        const val GPT = "com.openai.chatgpt"
        const val STATIC = "com.taltato.hearthstone.authority.chatgpt.static"
        const val SCROLLABLE = "com.taltato.hearthstone.authority.chatgpt.scrollable"
    }
}
