/*
 * Backs a two-page compass widget: page 0 shows the compass and page 1 shows latitude, longitude
 * and altitude, both pushed to the host as one layout by updateWidget. Location comes from
 * requestLocation, which reads the last known fix and registers a listener; the first changed fix
 * re-renders every compass widget through updateLocation, which then drops the listener. Page
 * position and the per-widget compass-enabled flag live in the shared ListenerRegistry, so page
 * changes and rebuilds agree on which page is showing. On host resume, permission and
 * location-setting changes trigger a full refresh, and any pending widget id from a settings click
 * is tracked once.
 */
package com.taltato.hearthstone.compass

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.broadcast.ListenerRegistry
import app.intent.BundleTypeCodes
import app.player.BaseView
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.ImageViewElement
import app.player.IntentData
import app.player.JsonResult
import app.player.LayoutDescriptor
import app.player.PagerController
import app.player.ParamInfo
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import app.player.TextViewElement
import app.player.ViewPagerView
import kotlinx.coroutines.flow.first
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.HeightScaler
import com.taltato.hearthstone.compass.provider.CompassWidgetProvider
import compass.CompassEventTrack
import compass.CompassWidgetUtils
import compass.settings.CompassComponent
import compass.settings.CompassSettingRepo
import compass.widget.CompassLocationListener
import compass.widget.KeyValueListener
import convert.asDouble
import location.LocationInfo
import unnamed.AppDispatchers
import widget.settings.NtWidgetLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Compass & Location widget provider.
 *
 * Builds the compass page and the location info page, tracks the location
 * permission state and reacts to setting changes.
 */
class CompassProvider : CompassWidgetProvider(), KeyValueListener {

    /**
     * Assigned in onCreate only when a context exists; requestLocation and removeLocationListener
     * use it without checking, so onCreate must run first.
     */
    private lateinit var locationManager: LocationManager

    /**
     * Created at most once per registration in requestLocation; cleared by removeLocationListener,
     * so a non-null value means updates are currently requested.
     */
    private var locationListener: LocationListener? = null

    /**
     * Latest result of requestLocation; updateLocation compares incoming fixes against it to skip
     * re-rendering when nothing changed.
     */
    private var lastLocation: LocationInfo? = null

    /**
     * Widget whose permission outcome is still to be tracked; set by a settings click or a
     * getPendingIntent call and consumed once in onHostViewResumed.
     */
    private var pendingWidgetId: Int? = null

    /**
     * Cached by every checkGoogleLocationSettings call; starts null, so the first comparison in
     * checkPermissionChangedAsync always counts as a change.
     */
    private var lastGoogleLocSettings: Boolean? = null

    /**
     * Written from a launched coroutine, so the check and update can run after the page selection
     * has already returned.
     */
    private var lastTrackedPage = 0

    override fun createHandler(): CompassWidgetProvider.ProviderHandler {
        return CompassWidgetProvider.ProviderHandler(getContext()!!.applicationContext.mainLooper, this)
    }

    override fun onViewClick(appWidgetId: Int, pageIndex: Int, jr: JsonResult?, hostApiLevel: Int) {
        super.onViewClick(appWidgetId, pageIndex, jr, hostApiLevel)
        // Request code 211 is the one buildSettingsIntent gives the no-location click, so this
        // remembers which widget opened the location settings.
        if (jr != null && jr.getInt("requestCode") == 211) {
            pendingWidgetId = appWidgetId
        }
    }

    override fun onPageSelected(
        appWidgetId: Int,
        elementId: Int,
        newPageIndex: Int,
        jr: JsonResult?,
        hostApiLevel: Int
    ) {
        // Drops any queued handler messages with id 212 before handling the new page.
        getHandler()?.removeMessages(212)
        val listenerRegistry = ListenerRegistry.instance
        // Saved per widget so updateWidget can reopen the pager on this page via setCurrentItem.
        listenerRegistry.counts[appWidgetId] = newPageIndex
        if (listenerRegistry.flags[appWidgetId] == true) {
            // Page 0 is the compass page because updateWidget adds the compass element first; this
            // event is only sent for widgets with the compass enabled.
            val isVisible = newPageIndex == 0
            listenerRegistry.dispatch("compassVisible", isVisible)
        }
        AppDispatchers.trackScope().launch {
            // lastTrackedPage starts at 0, so swipe tracking fires only when the page differs from the
            // last tracked one; a first swipe to page 0 is never tracked.
            if (lastTrackedPage != newPageIndex) {
                CompassEventTrack.instance.trackCompassOnSwipe(appWidgetId, newPageIndex)
                lastTrackedPage = newPageIndex
            }
        }
    }

    override fun onKeyValue(key: String, value: Any) {
        // Altitude units changed: every compass widget is rebuilt so formatAltitude picks up the
        // new preference.
        if (key == "compass_altitude_units") {
            AppDispatchers.widgetScope().launch {
                val widgetIds = withContext(Dispatchers.IO) {
                    container?.getWidgetIds(CompassComponent.componentName())
                }

                widgetIds?.forEach {
                    updateWidget(it, null, null)
                }
            }

        } else if (key == "disableCompass") {
            // For this key the value is treated as the widget id to rebuild.
            updateWidget(value as Int, null, null)
        }
    }

    override fun call(method: String, appWidgetId: String?, extras: Bundle?): Bundle? {
        if (method == "getPendingIntent") {
            NtWidgetLog.instance.info("Compass Widget " + appWidgetId + " call " + method)
            // Same tracking path as a settings click; a null id clears any pending widget.
            pendingWidgetId = appWidgetId?.toInt()
        }
        return super.call(method, appWidgetId, extras)
    }

    override fun onHostViewResumed(appWidgetId: Int, hostApiLevel: Int) {
        super.onHostViewResumed(appWidgetId, hostApiLevel)
        AppDispatchers.widgetScope().launch {
            //check permission
            val permissionChanged = checkPermissionChangedAsync()
            // Rebuilds every widget when either the stored permission flag or the location setting
            // differs from what was last seen.
            if (permissionChanged) {
                //update all
                NtWidgetLog.instance.info("Compass Widget permission changed")
                val widgetIds = loadWidgetIds()

                widgetIds.forEach {
                    updateWidget(it, null, null)
                }
            }

            pendingWidgetId?.let {
                val context = requireContext()
                // Reports whether permission was granted after the user returned, then clears the
                // id so it is reported only once.
                CompassEventTrack.instance.trackCompassPermission(it, CompassEventTrack.instance.boolToInt(hasLocationPermission(context)))
                pendingWidgetId = null
            }
        }
    }

    override fun onPeriodRefresh(widgetId: Int, hostApiLevel: Int) {
        NtWidgetLog.instance.info("Compass Widget onPeriodRefresh: widgetId = " + widgetId)
        // Called on the 5-minute period set in updateWidget; refreshing location re-registers the
        // listener, whose first changed fix re-renders all widgets.
        requestLocation()
    }

    override fun onCreate(): Boolean {
        getContext()?.let { context ->
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
        // Registers for onKeyValue callbacks from the shared registry.
        ListenerRegistry.instance.addListener(this)
        return super.onCreate()
    }

    override fun updateWidget(
        widgetId: Int,
        location: LocationInfo?,
        options: Bundle?
    ) {
        AppDispatchers.widgetScope().launch {
            // Explicit options take priority; otherwise the stored bundle for this widget is
            // loaded off the main thread.
            val bundle = options ?: withContext(Dispatchers.IO) {
                container?.getWidgetBundle(widgetId)
            }
            val maxSize = bundle?.let { op ->
                val widthPx: Int = op.getInt("width")
                val heightPx: Int = op.getInt("height")
                // The smaller side sets a square container, e.g. width 300 and height 200 give a
                // 200 by 200 container; with no bundle the container keeps its layout size.
                Math.min(widthPx, heightPx)
            }

            val layoutInfo = createRemoteViews(R.layout.widget_compass, "com.taltato.hearthstone.authority.compass")

            //Compass
            val compassElement = buildCompassView(widgetId)

            //Compass Location Info
            val locationElement = buildLocationView(widgetId, location, bundle)

            val containerElement = BaseView(R.id.compass_container)
            //container
            maxSize?.let {
                containerElement.setWidth(it)
                containerElement.setHeight(it)
            }
            layoutInfo.addViews(containerElement)

            //ViewPager
            val vpElement = ViewPagerView(R.id.compass_viewpager)
            // Order of the adapter list defines page indices: compass is 0 and location is 1,
            // matching the visibility check in onPageSelected.
            vpElement.setOffscreenPageLimit(1)
            vpElement.setAdapterData(arrayListOf(compassElement, locationElement))

            val index = ListenerRegistry.instance.counts[widgetId]
            // Restores the page last reported by onPageSelected, defaulting to the compass page.
            vpElement.setCurrentItem(index ?: 0)
            layoutInfo.addViews(vpElement)

            val scheduleInfo = BroadcastConfig()
            // Asks the host for resume and stop notifications and a 5-minute refresh, which arrive
            // as onHostViewResumed and onPeriodRefresh.
            scheduleInfo.notifyViewResumed()
            scheduleInfo.notifyViewStopped()
            scheduleInfo.setUpdatePeriodMinutes(5)
            layoutInfo.setScheduleInfo(scheduleInfo)

            //actions
            val pvAction = PagerController(R.id.compass_viewpager)
            pvAction.registerPageCallback(null)
            layoutInfo.addActions(pvAction)

            //customization
            val customizeInfo = CallMethodInfo(R.id.compass_page_indicator,"setPageListener")
            // Passes the pager's view id as an int parameter so the indicator's setPageListener
            // call receives it.
            val paramsInfo = ParamInfo(BundleTypeCodes.getIntCode(), R.id.compass_viewpager)
            customizeInfo.setParams(paramsInfo)
            layoutInfo.addCustomInfo(customizeInfo)

            // simple card
            val simpleCardView = buildAodView("com.taltato.hearthstone.authority.compass")
            layoutInfo.setSimpleCard(simpleCardView)

            // The whole layout description is sent as its string form; nothing is pushed when
            // there is no container.
            container?.pushAppWidgetUpdate(widgetId, layoutInfo.toString())
        }
    }

    /**
     * Build Compass page
     */
    private fun buildCompassView(widgetId: Int): LayoutDescriptor {
        val listenerRegistry = ListenerRegistry.instance
        val layout: LayoutDescriptor

        // Reads the per-widget enabled flag from the shared registry; a missing entry counts as
        // disabled.
        if (listenerRegistry.flags[widgetId] == true) {
            //Compass Enabled, RemoteViewService Layout
            layout = LayoutDescriptor(R.layout.widget_item_compass)

            var svElement = RemoteServiceViewElement(R.id.remote_view_compass)
            // The compass itself is rendered by a remote view service reached through this action
            // in this app's package.
            val intentInfo = IntentData("com.taltato.action.CONNECT_COMPASS",resolvePackageName())
            svElement.setRemoteViewService(intentInfo)
            layout.addViewInfo(svElement)

            val actionInfo = PagerController(R.id.remote_view_compass)
            val pageClick = JsonResult()
            pageClick.put2("compassEnabled", true)
            pageClick.put2("compassType", 1)
            actionInfo.setOnClickListener(pageClick)
            layout.addActionInfo(actionInfo)
        } else {
            //Compass disabled
            removeLocationListener()
            layout = LayoutDescriptor(R.layout.widget_item_compass_disable)
            val actionInfo = PagerController(R.id.ll_compass_disable)
            val pageClick = JsonResult()
            pageClick.put2("compassEnabled", false)
            pageClick.put2("compassType", 1)
            actionInfo.setOnClickListener(pageClick)
            layout.addActionInfo(actionInfo)
        }

        return layout
    }

    /**
     * Build Compass Location Info page
     */
    private fun buildLocationView(
        widgetId: Int,
        info: LocationInfo?,
        options: Bundle?
    ): LayoutDescriptor {
        val listenerRegistry = ListenerRegistry.instance
        val compassEnable = listenerRegistry.flags[widgetId] == true
        val layout = LayoutDescriptor(R.layout.widget_item_location)
        // Enabled compass: use the given fix or fetch one, which also starts listening. Disabled:
        // no lookup happens, and the state only reflects permission (1 if granted, else 2).
        val state = if (compassEnable) info ?: requestLocation() else createDefaultLocationState()

        val noLocationLayout = BaseView(R.id.ll_no_location)
        val locationLayout = BaseView(R.id.ll_location_info)
        NtWidgetLog.instance.info("Compass Widget location.state = " + state.getPrecision())
        // This top margin is shared by the no-location text and the longitude and altitude icons;
        // the first icon uses a larger one.
        val marginScaled = HeightScaler.scaleByHeight(options, 451.0f, 26.0f)
        val iconMarginTop = marginScaled.toInt()

        // Precision 2 means requestLocation or createDefaultLocationState found the permission or
        // location checks failing.
        if (state.getPrecision() == 2) {
            //no location
            locationLayout.setVisibility(View.GONE)
            noLocationLayout.setVisibility(View.VISIBLE)
            val size = HeightScaler.scaleByHeight(options, 451.0f, 52.0f)
            //noLocation text
            val noLocation = TextViewElement(R.id.tv_no_location)
            noLocation.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
            noLocation.setMarginTop(iconMarginTop)
            // Both wrapper views are sent every time so switching between the two states always
            // hides the other one.
            layout.addViewInfo(locationLayout, noLocationLayout, noLocation)
            val actionInfo = PagerController(R.id.ll_no_location)
            // Tapping the no-location area opens the compass settings screen; its code 211 is what
            // onViewClick watches for.
            actionInfo.setOnClickIntent(buildSettingsIntent())
            layout.addActionInfo(actionInfo)
        } else {
            //location info
            locationLayout.setVisibility(View.VISIBLE)
            noLocationLayout.setVisibility(View.GONE)

            val iconSizeScaled = HeightScaler.scaleByHeight(options, 451.0f, 42.0f)
            val iconSize = iconSizeScaled.toInt()
            val firstMarginScaled = HeightScaler.scaleByHeight(options, 451.0f, 52.0f)
            val firstIconMarginTop = firstMarginScaled.toInt()
            val size = HeightScaler.scaleByHeight(options, 451.0f, 32.0f)
            val textMarginScaled = HeightScaler.scaleByHeight(options, 451.0f, 13.0f)
            val textMarginTop = textMarginScaled.toInt()

            //latitude
            val latitudeIcon = ImageViewElement(R.id.iv_latitude)
            latitudeIcon.setWidth(iconSize)
            latitudeIcon.setHeight(iconSize)
            latitudeIcon.setMarginTop(firstIconMarginTop)
            val latitude = TextViewElement(R.id.tv_latitude)
            latitude.setText(state.getLatitude())
            latitude.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
            latitude.setMarginTop(textMarginTop)

            //longitude
            val longitudeIcon = ImageViewElement(R.id.iv_longitude)
            longitudeIcon.setWidth(iconSize)
            longitudeIcon.setHeight(iconSize)
            longitudeIcon.setMarginTop(iconMarginTop)
            val longitude = TextViewElement(R.id.tv_longitude)
            longitude.setText(state.getLongitude())
            longitude.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
            longitude.setMarginTop(textMarginTop)

            //altitude
            val altitudeIcon = ImageViewElement(R.id.iv_altitude)
            altitudeIcon.setWidth(iconSize)
            altitudeIcon.setHeight(iconSize)
            altitudeIcon.setMarginTop(iconMarginTop)
            val altitude = TextViewElement(R.id.tv_altitude)
            altitude.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size)
            altitude.setMarginTop(textMarginTop)

            //apply & format
            altitude.setText(
                if (state.getPrecision() == 1) {
                    state.getAltitude()
                } else {
                    formatAltitude(state.getAltitude())
                }
            )

            layout.addViewInfo(locationLayout, noLocationLayout, latitudeIcon, latitude,
                longitudeIcon, longitude, altitudeIcon, altitude)
        }
        return layout
    }

    private fun buildSettingsIntent(): PendingIntentInfo {
        val context = getContext()
        // With no context the intent targets an empty package name.
        val packageName = context?.getPackageName() ?: ""
        val intent = IntentData("com.taltato.action.COMPASS_SETTING",
            packageName)
        intent.addCategory("android.intent.category.DEFAULT")
        intent.setFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntentInfo.createActivityInfo(code = 211,
            intentInfo = intent, flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Enables the click callback so the click also reaches onViewClick, where code 211 marks
        // the pending widget.
        pi.setClickCallback(true)

        return pi
    }

    private fun formatAltitude(altitudeText: String?): String {
        //unit conversion
        val context = getContext()
        if (context != null) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to feet when the preference was never set.
            val unit = sp.getString("compass_altitude_units", "ft")
            // Missing or null text becomes 0.0, and the absolute value drops the sign, e.g.
            // "-12.5" is formatted as 12.5 in the chosen unit.
            val altValue = altitudeText?.asDouble() ?: 0.0
            val absValue = Math.abs(altValue)
            //add unit
            return if (unit == "ft") {
                CompassWidgetUtils.instance.formatFeet(absValue) + " " +
                        context.getString(R.string.compass_altitude_units_ft)
            } else {
                CompassWidgetUtils.instance.formatMeters(absValue) + " " +
                        context.getString(R.string.compass_altitude_units_m)
            }
        }

        // Without a context no unit label can be loaded, so the altitude is shown empty.
        return ""
    }

    private fun hasLocationPermission(context: Context): Boolean {
        val hasBasicLocation = ContextCompat.checkSelfPermission(context,
            "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                    "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        val hasBackgroundLocation = ContextCompat.checkSelfPermission(context,
            "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED

        // Requires background access in addition to coarse or fine access; foreground-only
        // permission counts as no permission.
        return hasBasicLocation && hasBackgroundLocation
    }

    private fun createDefaultLocationState(): LocationInfo {
        val locationInfo = LocationInfo()
        val context = getContext()
        // Precision 1 with permission and 2 without, matching the values buildLocationView
        // branches on.
        locationInfo.setPrecision(if (context != null && hasLocationPermission(context)) 1 else 2)
        return locationInfo
    }

    /**
     * listening location changes if location permission is enabled,
     */
    private fun requestLocation(): LocationInfo {
        val lInfo = LocationInfo()
        val context = getContext()
        if (context != null) {
            // All three must hold: permission, device location on, and the stored location
            // setting; any failure yields precision 2.
            if (hasLocationPermission(context) &&
                locationManager.isLocationEnabled && checkGoogleLocationSettings()) {
                //choose provider
                val pros = locationManager.getProviders(true)
                // Preference order is network, then GPS, then passive; e.g. enabled providers
                // [gps, passive] select gps, and if neither network nor gps is enabled, passive is
                // used.
                val provider = if (pros.contains(LocationManager.NETWORK_PROVIDER))
                    LocationManager.NETWORK_PROVIDER else if (pros.contains(LocationManager.GPS_PROVIDER))
                    LocationManager.GPS_PROVIDER else LocationManager.PASSIVE_PROVIDER
                NtWidgetLog.instance.info("compass widget using provider = " + provider)

                val record: Location? = locationManager.getLastKnownLocation(provider)
                if (record == null) {
                    NtWidgetLog.instance.info("compass widget getLastKnownLocation is null")
                    // No cached fix yet: precision 1 still shows the info page, with an
                    // unformatted altitude.
                    lInfo.setPrecision(1)
                } else {
                    lInfo.setLocation(record)
                    lInfo.setPrecision(3)
                }
                lastLocation = lInfo

                // Reuses one listener so repeated calls do not register duplicates.
                if (locationListener == null) {
                    locationListener = CompassLocationListener(::updateLocation)
                }
                // Asks for updates at most every 1000 ms and after at least 2 m of movement; the
                // first differing fix triggers updateLocation.
                locationManager.requestLocationUpdates(provider, 1000, 2.0f, locationListener!!)
            } else {
                NtWidgetLog.instance.info("Compass Widget has no location permission!!")

                lInfo.setPrecision(2)
            }
        }

        return lInfo
    }

    private fun removeLocationListener() {
        if (locationListener != null) {
            NtWidgetLog.instance.info("Compass Widget remove location listener")
            locationManager.removeUpdates(locationListener!!)
            locationListener = null
        }
    }

    private fun updateLocation(location: LocationInfo) {
        // Equality check against the last fetched state avoids re-rendering when the fix is
        // unchanged.
        if (lastLocation != location) {
            NtWidgetLog.instance.info("compass widget updateLocation!!")
            AppDispatchers.widgetScope().launch {
                val widgetIds = withContext(Dispatchers.IO) {
                    container?.getWidgetIds(CompassComponent.componentName())
                }

                widgetIds?.forEach {
                    // Passing the location bypasses requestLocation in buildLocationView, so this
                    // render does not re-register the listener.
                    updateWidget(it, location, null)
                }
            }
        }
        // Runs on every callback, changed or not, so each registration delivers at most one update
        // until requestLocation runs again.
        removeLocationListener()
    }

    private suspend fun loadWidgetIds(): IntArray{
        return withContext(Dispatchers.IO){
            // No container yields an empty array, so callers can iterate without null checks.
            container?.getWidgetIds(CompassComponent.componentName()) ?: IntArray(0)
        }
    }

    private suspend fun checkPermissionChangedAsync(): Boolean {
        var changed = false
        val context = getContext()
        if(context == null) return changed
        // Stored permission flag from the settings repo, compared with the live permission below.
        val hasCompassPerm = CompassSettingRepo.compassLocateFlow(context).first()
        val hasLocationPerm = hasLocationPermission(context)
        NtWidgetLog.instance.info("Compass Widget checkIfPermissionChanged: " + hasCompassPerm + ", " + hasLocationPerm)
        // Read before checkGoogleLocationSettings runs, because that call overwrites the cached
        // value.
        val hasGoogleLocSettingsPerm = lastGoogleLocSettings
        val googleLocSettings = checkGoogleLocationSettings()

        if (hasLocationPerm != hasCompassPerm) {
            // Syncs the stored flag to the live permission so the same change is reported only
            // once.
            CompassSettingRepo.setCompassLocatePermission(context, hasLocationPerm)
            changed = true
        }

        if(hasGoogleLocSettingsPerm != googleLocSettings){
            changed = true
        }

        return changed
    }

    private fun checkGoogleLocationSettings(): Boolean {
        var enabled = true

        val context = getContext()
        if (context != null) {
            // Blocks the calling thread until the setting flow yields its first value; with no
            // context the setting counts as enabled.
            enabled = runBlocking {
                CompassSettingRepo.googleLocationFlow(context).first()
            }
        }

        NtWidgetLog.instance.info("CompassProvider CheckGoogleLocSettings result = " + enabled)
        lastGoogleLocSettings = enabled

        return enabled
    }
}
