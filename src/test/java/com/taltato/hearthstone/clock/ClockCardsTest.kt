/*
 * Robolectric tests for the world, analog and digital clock cards. Each test adds a widget through
 * CardHost, then drives a configure screen, a broadcast, a resize or a click, and inspects the
 * JSON tree of the widget's last card through views, values and layoutOf. setUp fixes the default
 * time zone to UTC, and tearDown restores the zone captured when the test instance was built, so
 * city offsets such as "+9" for Tokyo come out the same on any machine. The last test checks the
 * WorldClockSetting and City rules directly, without a host.
 */
package com.taltato.hearthstone.clock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.clock.model.WorldClockSetting
import app.clock.repo.ClockSettingRepository
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.clock.bean.City
import com.taltato.hearthstone.clock.ui.AnalogClockConfigureActivity
import com.taltato.hearthstone.clock.ui.CitySearchActivity
import com.taltato.hearthstone.clock.ui.WorldClockConfigureActivity
import host.CardHost
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ClockCardsTest {
    private lateinit var host: CardHost
    /**
     * Read when the instance is built, before setUp changes the zone. JUnit builds a new instance
     * per test, so this is each test's original zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = RuntimeEnvironment.getApplication()
        // Set before the host is installed so the first render already uses UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        host = CardHost().install()
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Every object of the widget's last card (pages and simple card included) for a view id name. */
    private fun views(widgetId: Int, name: String): List<JSONObject> {
        // host.viewId turns the resource name into the number compared against each object's
        // "view_id".
        val id = host.viewId(name)
        val found = ArrayList<JSONObject>()
        // A recursive walk over every object and array, so a view repeated on several pages or in
        // the simple card yields several entries.
        fun walk(node: Any?) {
            when (node) {
                is JSONObject -> {
                    if (node.optInt("view_id") == id) found.add(node)
                    node.keys().forEach { walk(node.get(it)) }
                }
                is JSONArray -> for (i in 0 until node.length()) walk(node.get(i))
            }
        }
        walk(host.lastCard(widgetId)!!.tree())
        return found
    }

    /**
     * Collects the "param_value" of one method key from every matching view. As a set, equal
     * values on different pages collapse to one, and views without that key drop out.
     */
    private fun values(widgetId: Int, name: String, key: String) =
        views(widgetId, name).mapNotNull { it.optJSONObject(key)?.optString("param_value") }.toSet()

    private fun layoutOf(widgetId: Int) = host.lastCard(widgetId)!!.tree().getJSONObject("config_info").getInt("layout_id")

    /**
     * Runs tasks queued on the main looper, such as the search filter after setText.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun worldClockShowsCityFoundBySearchAndFollowsTimeZone() {
        val id = host.addWidget(WORLD, 2, 2)
        // Before any city is chosen, the top text reads "Here".
        assertEquals(setOf("Here"), values(id, "world_top_text", "setText"))

        val config = Robolectric.buildActivity(WorldClockConfigureActivity::class.java,
            Intent().putExtra("widget_id", id)).setup().get()
        val prefs = config.supportFragmentManager.findFragmentByTag("config_fragment") as PreferenceFragmentCompat
        prefs.findPreference<Preference>("world_clock_city")!!.performClick()
        // The request intent is reused twice: to build the search screen and to hand the result
        // back to the configure screen.
        val request = shadowOf(config).nextStartedActivityForResult
        assertEquals(CitySearchActivity::class.java.name, request.intent.component!!.className)

        val search = Robolectric.buildActivity(CitySearchActivity::class.java, request.intent).setup().get()
        val edit = search.findViewById<EditText>(R.id.search_edit)
        val list = search.findViewById<RecyclerView>(R.id.city_list)
        edit.setText("qqq")
        idle()
        // "qqq" matches no city, so the list is empty and the empty view shows.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.empty_view).visibility)
        edit.setText("tok")
        idle()
        // The RecyclerView creates child views only after measure and layout; without them
        // getChildAt(0) would be null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).performClick()
        val picked = shadowOf(search)
        assertEquals(Activity.RESULT_OK, picked.resultCode)

        shadowOf(config).receiveResult(request.intent, Activity.RESULT_OK, picked.resultIntent)
        host.settle()
        assertEquals(setOf("Tokyo"), values(id, "world_top_text", "setText"))
        assertEquals(setOf("Asia/Tokyo"), values(id, "clock_hh", "setTimeZone"))
        // With the device in UTC, Tokyo is nine hours ahead, hence "+9".
        assertEquals(setOf("+9"), values(id, "world_bottom_text", "setText"))

        // The device moves to Tokyo's zone: the offset to the city becomes 0.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // The zone-change broadcast is what makes the card re-render with the new offset.
        host.context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        host.settle()
        assertEquals(setOf("+0"), values(id, "world_bottom_text", "setText"))

        // A smaller card shows the abbreviation and the city's day or night slot.
        host.resize(id, 2, 1)
        // At 2x1 the city appears as its abbreviation, "Tok".
        assertEquals(setOf("Tok"), values(id, "location", "setText"))
        assertEquals(setOf("Asia/Tokyo"), values(id, "daytime_slot", "setTimeZone"))

        host.resize(id, 2, 2)
        // Switching back to system time restores "Here", and clock_hh no longer carries any
        // setTimeZone.
        prefs.findPreference<Preference>("world_clock_system_time")!!.performClick()
        host.settle()
        assertEquals(setOf("Here"), values(id, "world_top_text", "setText"))
        assertTrue(values(id, "clock_hh", "setTimeZone").isEmpty())
    }

    @Test
    fun analogClockTakesChosenStyleAndTapOpensClockApp() {
        val id = host.addWidget(ANALOG, 2, 2)
        val screen = Robolectric.buildActivity(AnalogClockConfigureActivity::class.java,
            Intent().putExtra("widget_id", id)).setup().get()
        // The scale style is expected to store style 1 and switch to the scale 2x2 layout.
        screen.findViewById<View>(R.id.analog_clock_style_scale).performClick()
        host.settle()
        assertEquals(R.layout.card_analog_clock_scale_2x2, layoutOf(id))
        assertEquals(1, runBlocking { ClockSettingRepository.observeStyle(host.context, id).first() })

        // A tap on the face starts ACTION_MAIN in the deskclock package.
        val started = host.firePendingIntent(id, "analog_clock")!!
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals("com.google.android.deskclock", started.`package`)
    }

    @Test
    fun digitalClockFollowsThemeColourAndTapOpensClockApp() {
        // Set on the service before the widget is added so the first render is tinted by theme
        // colour.
        host.service.themeColorMode = true
        val id = host.addWidget(DIGITAL, 2, 2)
        // A 2x2 digital clock still uses the 1-by-1 layout.
        assertEquals(R.layout.card_digital_clock_1_by_1, layoutOf(id))
        val tint = views(id, "container").first { it.has("setBackgroundTintList") }.getInt("setBackgroundTintList")
        // In theme colour mode, the tint must differ from the default background colour resource.
        assertNotEquals(R.color.digital_clock_bg_color, tint)

        val started = host.firePendingIntent(id, "container")!!
        assertEquals("com.google.android.deskclock", started.`package`)
    }

    @Test
    fun clickReachesProviderHandler() {
        val id = host.addWidget(ANALOG, 2, 2)
        // Clearing the log first means only entries from this click are searched; a match needs
        // both the event name and this widget's id.
        ShadowLog.clear()
        host.click(id, "analog_clock")
        host.settle()
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any {
            it.msg.startsWith("clock_on_click") && it.msg.contains("widget_id=$id")
        })
    }

    @Test
    fun worldClockRulesAbbreviateNamesKeepPartHourOffsetsAndMatchWithoutPunctuation() {
        // Asia/Kathmandu is UTC+5:45, and 45 minutes are 0.75 h, so offsetHours is 5.75. "New
        // York" abbreviates to "NY". "NEW-Y" is expected to match once its hyphen is stripped,
        // despite the case difference.
        val city = City("x", 0, "N", "New York", "USA", "Asia/Kathmandu")
        val setting = WorldClockSetting(false, city)
        assertEquals("NY", setting.getAbbreviation())
        assertEquals(5.75f, setting.offsetHours, 0f)
        assertTrue(city.matchesPrefix(City.stripSpecialCharacters("NEW-Y")))
    }

    companion object {
        const val WORLD = "com.taltato.hearthstone.authority.APP_CARD.world_clock"
        const val ANALOG = "com.taltato.hearthstone.authority.APP_CARD.analog_clock"
        const val DIGITAL = "com.taltato.hearthstone.authority.APP_CARD.digital_clock"
    }
}
