/*
 * Drives the big and small battery widgets through a fake card host under Robolectric, using fake
 * Bluetooth devices, and reads the device list back from the JSON of each card a widget publishes.
 * setUp clears the battery manager singleton, the profile registry and the fake devices, turns on
 * the battery feature through a system property, installs the host and sets the phone to 80 %.
 * tearDown deletes every widget and clears the property. Each test connects, updates or drops
 * devices, changes permissions or taps views, then checks what the newest card shows or which
 * activity starts.
 */
package com.taltato.hearthstone.battery

import android.Manifest
import android.content.Intent
import app.bluetooth.DeviceProfileRegistry
import app.bluetooth.monitor.NtBatteryManager
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.battery.view.BatteryAuthActivity
import com.taltato.hearthstone.battery.view.BatteryDetailActivity
import host.CardHost
import host.Devices
import host.VendorServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BatteryCardsTest {
    /**
     * This Robolectric application is also set as appContext in setUp, for code that reaches the
     * static context.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: CardHost

    @Before
    fun setUp() {
        HearthStoneApplication.appContext = app
        // Nulling the singleton through reflection keeps a battery manager from a previous test
        // from being reused.
        ReflectionHelpers.setStaticField(NtBatteryManager::class.java, "INSTANCE", null)
        DeviceProfileRegistry.clearAll()
        Devices.reset()
        // Set before the host installs, so the feature is on when widgets are added; cleared again
        // in tearDown.
        System.setProperty("ntf.features", "NTF_BATTERY_WIDGET_SUPPORT")
        host = CardHost().install()
        // The phone's own level, 80, is what the cards show under phone_address.
        Devices.phoneBattery(app, 80)
    }

    @After
    fun tearDown() {
        // Every widget is deleted, so the next test starts with none.
        host.service.widgets().forEach { host.deleteWidget(it.id) }
        System.clearProperty("ntf.features")
    }

    /** The devices of the widget's newest card (a full card or a partial update), by address. */
    private fun shown(widgetId: Int, vararg awaited: String): Map<String, JSONObject> {
        // Pending host work is settled and the clock moved 1 s before any card is read.
        host.settle()
        host.advanceClock(1_000)
        fun newest(): Map<String, JSONObject> {
            // Takes the newest card of this widget that carries setBatteryInfo; last throws if
            // there is none, which fails the test.
            val card = host.cards().last { it.widgetId == widgetId && "setBatteryInfo" in it.json }
            // Devices come from the first view_info entry's setBatteryInfo array, keyed by
            // battery_address, and associateBy keeps the last entry for a repeated address.
            val list = card.tree().getJSONArray("view_info").getJSONObject(0).getJSONArray("setBatteryInfo")
            return (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("battery_address") }
        }
        // Devices are looked up on background threads: wait for the awaited ones to be reported.
        repeat(60) { if (!newest().keys.containsAll(awaited.toList())) host.advanceClock(250) }
        // After at most 60 steps of 250 ms (15 s of clock), this returns whatever is shown,
        // awaited or not; the caller's asserts catch a missing device.
        return newest()
    }

    private fun connectEarbudsAndHeadset() {
        // The headset gets its level, 60, directly in the connect call.
        Devices.connect(app, "AA:00:00:00:00:01", "Headset", "headset", 0x0404, 60)
        // The earbuds get no level at connect. Metadata keys 10, 11 and 12 give 90, 70 and 40,
        // which the asserts read as left, right and case.
        Devices.metadata(app, "AA:00:00:00:00:02", 10, "90")
        Devices.metadata(app, "AA:00:00:00:00:02", 11, "70")
        Devices.metadata(app, "AA:00:00:00:00:02", 12, "40")
        // Connecting after the metadata means the levels are already present when the earbuds are
        // first looked up.
        Devices.connect(app, "AA:00:00:00:00:02", "Earbuds", "a2dp", 0x0418)
    }

    @Test
    fun bigAndSmallCardsShowThePhoneAndEachConnectedDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        connectEarbudsAndHeadset()
        // A 2x2 widget on the big authority and a 1x1 widget on the small one.
        val big = host.addWidget(BIG, 2, 2)
        val small = host.addWidget(SMALL, 1, 1)

        for (id in listOf(big, small)) {
            val devices = shown(id, "AA:00:00:00:00:01", "AA:00:00:00:00:02")
            // The phone shows under the fixed key phone_address with type PHONE and the 80 % set
            // in setUp.
            assertEquals(80, devices.getValue("phone_address").getInt("battery_main_battery"))
            assertEquals("PHONE", devices.getValue("phone_address").getString("battery_device_type"))
            assertEquals(60, devices.getValue("AA:00:00:00:00:01").getInt("battery_main_battery"))
            val buds = devices.getValue("AA:00:00:00:00:02")
            assertEquals(listOf(90, 70, 40), listOf(buds.getInt("battery_left"), buds.getInt("battery_right"), buds.getInt("battery_case")))
        }
        // Only the small card's layout is checked: its config_info layout_id must be the resource
        // id of widget_item_battery_1x1.
        assertEquals(app.resources.getIdentifier("widget_item_battery_1x1", "layout", app.packageName),
            host.lastCard(small)!!.tree().getJSONObject("config_info").getInt("layout_id"))
    }

    @Test
    fun withoutPermissionATapAsksForBluetoothConnectAndTheGrantBringsTheConnectedDevices() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        Devices.connect(app, "AA:00:00:00:00:01", "Headset", "headset", 0x0404, 60)
        val id = host.addWidget(BIG, 2, 2)
        // Without the permission the card carries setPermission false, and the steps below check
        // that a tap leads to the authorization screen.
        assertEquals(false, host.lastCard(id)!!.tree().getJSONArray("view_info").getJSONObject(0)
            .getJSONObject("setPermission").getBoolean("param_value"))

        // Firing the battery_view pending intent yields the intent it starts; !! fails the test if
        // there is none.
        val started = host.firePendingIntent(id, "battery_view")!!
        assertEquals("com.taltato.action.authorization_battery", started.action)
        // setup() takes the activity through its start, which is where the permission request is
        // made.
        val activity = Robolectric.buildActivity(BatteryAuthActivity::class.java, started).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        // Granted there: the headset connected before the grant shows with the phone, with no new Bluetooth event.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Result 0 is PERMISSION_GRANTED, which matches the shadow grant just above.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // The activity finishes itself once the request is answered.
        assertTrue(activity.isFinishing)
        // The exact set shows the headset is found through the grant alone, with nothing else on
        // the card.
        assertEquals(setOf("phone_address", "AA:00:00:00:00:01"), shown(id, "AA:00:00:00:00:01").keys)
    }

    @Test
    fun tappingADeviceOpensBatteryUsageOrItsBluetoothSettings() {
        // Starts the detail activity for widget 1 and an address, checks that it finishes at once,
        // and returns the intent it started.
        fun open(address: String): Intent {
            val activity = Robolectric.buildActivity(BatteryDetailActivity::class.java,
                Intent(app, BatteryDetailActivity::class.java).putExtra("widget_id", 1).putExtra("device_address", address)).setup().get()
            assertTrue(activity.isFinishing)
            return shadowOf(activity).nextStartedActivity
        }
        // Tapping the phone opens the system battery usage summary.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, open("phone_address").action)
        val detail = open("AA:00:00:00:00:01")
        // Any other device opens its Bluetooth detail settings, with the address passed on as an
        // extra.
        assertEquals("com.android.settings.BLUETOOTH_DEVICE_DETAIL_SETTINGS", detail.action)
        assertEquals("AA:00:00:00:00:01", detail.getStringExtra("device_address"))
    }

    @Test
    fun cardUpdatesWhenADeviceConnectsChangesLevelOrDisconnects() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val id = host.addWidget(BIG, 2, 2)
        // With no devices connected, only the phone shows.
        assertEquals(setOf("phone_address"), shown(id).keys)

        // The keyboard connects at 55 %, moves to 30 %, then disconnects, and each step must reach
        // the card without the widget being re-added.
        Devices.connect(app, "AA:00:00:00:00:03", "Keyboard", "hid_host", 0x0540, 55)
        assertEquals(55, shown(id).getValue("AA:00:00:00:00:03").getInt("battery_main_battery"))
        Devices.level(app, "AA:00:00:00:00:03", 30)
        assertEquals(30, shown(id).getValue("AA:00:00:00:00:03").getInt("battery_main_battery"))
        Devices.disconnect(app, "AA:00:00:00:00:03", "hid_host")
        // Disconnecting its hid_host profile removes the keyboard from the card.
        assertEquals(setOf("phone_address"), shown(id).keys)
    }

    @Test
    fun aWatchShowsTheLevelItsWatchAppReports() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The watch's level comes from the fake watch app, since the connect call below passes
        // none.
        VendorServices.install(app)
        // The level is set before the widget exists and before the watch connects.
        VendorServices.watchApp.setLevel(WATCH, 85)
        val id = host.addWidget(BIG, 2, 2)
        Devices.connect(app, WATCH, "CMF Watch", "headset", 0x0704)
        assertEquals(85, shown(id).getValue(WATCH).getInt("battery_main_battery"))

        // A later level from the watch app reaches the card with no new connect.
        VendorServices.watchApp.setLevel(WATCH, 70)
        assertEquals(70, shown(id).getValue(WATCH).getInt("battery_main_battery"))
    }

    @Test
    fun devicesWithoutALevelAreLeftOutAndAnUpdatedDeviceMovesLast() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val id = host.addWidget(BIG, 2, 2)
        // The speaker connects with no level and must not appear on any card.
        Devices.connect(app, "AA:00:00:00:00:04", "Speaker", "a2dp", 0x0414)
        Devices.connect(app, "AA:00:00:00:00:05", "Mouse", "hid_host", 0x0580, 20)
        // This read places the mouse on the card before the pen connects, fixing their order.
        shown(id)
        Devices.connect(app, "AA:00:00:00:00:06", "Pen", "hid_host", 0x0580, 40)
        // Phone first, then devices in the order they were last updated: the mouse, then the pen.
        assertEquals(listOf("phone_address", "AA:00:00:00:00:05", "AA:00:00:00:00:06"), shown(id).keys.toList())
        Devices.level(app, "AA:00:00:00:00:05", 15)
        // Updating the mouse to 15 % moves it after the pen.
        assertEquals(listOf("phone_address", "AA:00:00:00:00:06", "AA:00:00:00:00:05"), shown(id).keys.toList())
    }

    @Test
    fun earbudsLevelsFollowTheirFastPairMetadata() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val id = host.addWidget(BIG, 2, 2)
        // The earbuds start at 90, 70 and 40, as in the first test.
        connectEarbudsAndHeadset()
        // Key 11, read as right by the asserts, drops from 70 to 50.
        Devices.metadata(app, "AA:00:00:00:00:02", 11, "50")
        Thread.sleep(1_200) // the Fast Pair strategy takes a burst of metadata changes after 1 s
        val buds = shown(id).getValue("AA:00:00:00:00:02")
        assertEquals(listOf(90, 50, 40), listOf(buds.getInt("battery_left"), buds.getInt("battery_right"), buds.getInt("battery_case")))
        // The earbuds report type FASTPAIR_DEVICE, where the phone reports PHONE.
        assertEquals("FASTPAIR_DEVICE", buds.getString("battery_device_type"))
    }

    companion object {
        /**
         * Address of the watch connected in the watch test.
         */
        const val WATCH = "2C:BE:EB:00:00:09"
        /**
         * Provider authorities that pick the big and small battery widget when one is added to the
         * host.
         */
        const val BIG = "com.taltato.hearthstone.authority.battery.big"
        const val SMALL = "com.taltato.hearthstone.authority.battery.small"
    }
}
