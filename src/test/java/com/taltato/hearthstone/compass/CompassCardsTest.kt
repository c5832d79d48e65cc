/*
 * Robolectric tests for the big and small compass cards. setUp clears ListenerRegistry, adds an
 * orientation sensor and installs a host. turn pushes one sensor event and settles, and locate
 * grants location permissions and feeds a fixed position. Assertions read view entries from the
 * last card tree through find, or read the live-view events the host records after bindLiveView.
 * tearDown removes both providers from ListenerRegistry because the registry outlives each test's
 * application.
 */
package com.taltato.hearthstone.compass

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.broadcast.ListenerRegistry
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.R
import com.taltato.hearthstone.compass.config.CompassSettingsActivity
import compass.CompassWidgetUtils
import compass.widget.KeyValueListener
import host.CardHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompassCardsTest {
    private val big = "com.taltato.hearthstone.authority.compass"
    private val small = "com.taltato.hearthstone.authority.compass.small"
    private val connect = "com.taltato.action.CONNECT_COMPASS"
    private lateinit var host: CardHost
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the SensorManager always comes from the current application.
     */
    private val sensors get() = app.getSystemService(SensorManager::class.java)

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        ListenerRegistry.flags.clear()
        ListenerRegistry.counts.clear()
        // Registered before the host is installed; turn looks it up again by type.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        host = CardHost().install()
    }

    @After
    fun tearDown() {
        // The registry outlives this test's application: its providers leave it.
        for (authority in listOf(big, small)) app.contentResolver.acquireContentProviderClient(authority)!!.run {
            ListenerRegistry.removeListener(localContentProvider as KeyValueListener)
            close()
        }
    }

    private fun turn(vararg values: Float, type: Int = Sensor.TYPE_ORIENTATION) {
        // Types without a registered sensor, such as the accelerometer in the heading test, get a
        // fresh sensor object.
        val sensor = sensors.getDefaultSensor(type) ?: ShadowSensor.newInstance(type)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        host.settle()
    }

    private fun locate(altitude: Double) {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION")
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            // 52.5163° gives 30.978′, so 30′ and 58.68″, shown truncated as 52°30′58″. 13.3777°
            // gives 22′39″. An altitude of 34 m is 111.55 ft, shown as "111.5 ft".
            latitude = 52.5163; longitude = 13.3777; this.altitude = altitude
        })
    }

    /** The view (not action) entry of R.id.[name] in the widget's last card. */
    private fun view(widgetId: Int, name: String): JSONObject? = find(host.lastCard(widgetId)!!.tree(), host.viewId(name))

    /**
     * Depth-first search for the first object with the id that also has "view_type", so action
     * entries carrying the same view id are skipped; returns null when nothing matches.
     */
    private fun find(node: Any?, id: Int): JSONObject? = when (node) {
        is JSONObject -> if (node.optInt("view_id") == id && node.has("view_type")) node
            else node.keys().asSequence().firstNotNullOfOrNull { find(node.get(it), id) }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(node.get(it), id) }
        else -> null
    }

    private fun text(widgetId: Int, name: String) = view(widgetId, name)?.getJSONObject("setText")?.getString("param_value")

    /**
     * Each live event is a pair; its second part holds the payload with "degree" and "haptic".
     */
    private fun lastLive() = host.liveEvents.last().second

    @Test
    fun bigAndSmallCardsShowTheLiveHeading() {
        val bigId = host.addWidget(big)
        // Tapping the disabled compass switches it on; the card then carries a remote view service
        // bound by the connect action.
        host.click(bigId, "ll_compass_disable")
        assertEquals(connect, view(bigId, "remote_view_compass")!!.getJSONObject("set_remote_view_service").getString("action"))
        host.bindLiveView(connect)!!
        turn(90f, 0f, 0f)
        assertEquals(90f, lastLive().getFloat("degree"))

        val smallId = host.addWidget(small, 1, 1)
        host.click(smallId, "ll_small_compass_disable")
        assertEquals(connect, view(smallId, "remote_view_compass_1x1")!!.getJSONObject("set_remote_view_service").getString("action"))
        // Turning on the small compass is expected to turn the big one off.
        assertNull("the big compass is turned off", view(bigId, "remote_view_compass"))
        turn(180f, 0f, 0f)
        assertEquals(180f, lastLive().getFloat("degree"))
    }

    @Test
    fun swipeShowsTheLocationPageOrItsNoPermissionState() {
        val id = host.addWidget(big)
        host.pageSelected(id, "compass_viewpager", 1)
        // 0 is View.VISIBLE: without a location permission, the location page shows its
        // no-permission state.
        assertEquals(0, view(id, "ll_no_location")!!.getInt("setVisibility"))
        val started = host.firePendingIntent(id, "ll_no_location")!!
        assertEquals("com.taltato.action.COMPASS_SETTING", started.action)

        locate(34.0)
        host.click(id, "ll_compass_disable")
        assertEquals(1, view(id, "compass_viewpager")!!.getInt("setCurrentItem"))
        assertEquals("52°30′58″ N", text(id, "tv_latitude"))
        assertEquals("13°22′39″ E", text(id, "tv_longitude"))
        assertEquals("111.5 ft", text(id, "tv_altitude"))
    }

    @Test
    fun settingsChangeHapticsAltitudeUnitAndAskForLocation() {
        val id = host.addWidget(big)
        Robolectric.buildActivity(CompassSettingsActivity::class.java).setup()
        // Opened without a widget id, the settings screen is expected to ask for location at once.
        assertTrue("asks for location", ShadowDialog.getLatestDialog()!!.isShowing)
        locate(-10.0)
        host.refresh(id, "onHostViewResumed")
        assertEquals(0, view(id, "ll_location_info")!!.getInt("setVisibility"))

        host.click(id, "ll_compass_disable")
        val live = host.bindLiveView(connect)!!
        host.pageSelected(id, "compass_viewpager", 0)
        val settings = Robolectric.buildActivity(CompassSettingsActivity::class.java, Intent().putExtra("widget_id", id)).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        turn(10f, 0f, 0f)
        // Haptics start on; one click on the preference turns them off for the next event.
        assertTrue(lastLive().getBoolean("haptic"))
        fragment.findPreference<androidx.preference.Preference>("compass_haptic_feedback")!!.performClick()
        turn(20f, 0f, 0f)
        assertEquals(false, lastLive().getBoolean("haptic"))

        val units = fragment.findPreference<ListPreference>("compass_altitude_units")!!
        // Mimics choosing "m" in the dialog: the value is stored only if the change listener
        // accepts it.
        if (units.callChangeListener("m")) units.value = "m"
        host.settle()
        assertEquals("10 m", text(id, "tv_altitude"))
        live.unbind()
    }

    @Test
    fun headingIsTheFirstOrientationValueAndMovesByMoreThanOneDegree() {
        host.bindLiveView(connect)!!
        // An accelerometer event and an orientation event of 0.5 are both expected to produce no
        // live event.
        turn(200f, 10f, 5f, type = Sensor.TYPE_ACCELEROMETER)
        turn(0.5f, 10f, 5f)
        assertTrue(host.liveEvents.isEmpty())
        turn(200f, 10f, 5f)
        turn(200.9f, 0f, 0f)
        turn(198.5f, 0f, 0f)
        // 200.9 is within one degree of 200 and is dropped; 198.5 is 1.5 away and is sent.
        assertEquals(listOf(200f, 198.5f), host.liveEvents.map { it.second.getFloat("degree") })
    }

    @Test
    fun altitudeUnitRules() {
        // 10 m is 32.808 ft, shown with one decimal. Meters drop a zero decimal ("3") and keep one
        // otherwise ("3.2").
        assertEquals("32.8", CompassWidgetUtils.formatFeet(10.0))
        assertEquals("3", CompassWidgetUtils.formatMeters(3.0))
        assertEquals("3.2", CompassWidgetUtils.formatMeters(3.25))
    }
}
