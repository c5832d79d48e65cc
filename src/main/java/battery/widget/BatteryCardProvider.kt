/*
 * Drives a battery card widget: it reacts to widget lifecycle callbacks from ScrollStateProvider,
 * keeps a shared battery repository running while widgets exist, and turns the repository's device
 * list into CardInfo payloads for the container. Full updates go through scheduleWidgetUpdate and
 * carry the layout, click action, scaling and a remote service view. Partial updates go through
 * pushBatteryCard and carry only the device list or the permission flag. Battery data lives in
 * batteryRepository.registeredItems, which observeBatteries rebuilds from a debounced device flow
 * and which the card builders copy. Before starting the repository, checkAuthorization tests the
 * Bluetooth connect permission; without it the repository is released and a watcher waits on the
 * scan-enabled flow to start again.
 */
package battery.widget

import app.bluetooth.DeviceProfileRegistry
import app.bluetooth.monitor.NtBatteryManager
import app.card.CardInfo
import app.device.ScrollStateProvider
import app.device2.BatteryComponents
import app.device2.BatteryUtil
import app.device2.BatteryWidget
import app.player.BatteryContainerView
import app.player.BroadcastConfig
import app.player.IntentData
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.DisplayUtils
import unnamed.AppDispatchers
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.math.min

abstract class BatteryCardProvider : ScrollStateProvider() {
    /**
     * Last permission result pushed for each widget id; a missing entry never equals a Boolean, so
     * each widget gets one permission push after the provider starts.
     */
    private val permissionStates = mutableMapOf<Int, Boolean>()

    /**
     * Kept as a Lazy so NtBatteryManager is fetched, and requireContext() called, only on first
     * use.
     */
    private val repositoryLazy = lazy {
        NtBatteryManager.getInstance(requireContext())
    }
    private val batteryRepository by repositoryLazy

    override fun onCreate(): Boolean {
        // Starts the repository only when at least one big or small widget is already placed.
        AppDispatchers.mainScope().launch {
            if (getWidgetIds().isNotEmpty()) {
                initialise()
            }
        }

        return super.onCreate()
    }

    override fun onWidgetSizeChanged(widgetId: Int, newOptions: Bundle?, apiLevel: Int) {
        CardLabLogger.debugTagged(TAG, "Battery Widget onWidgetSizeChange: $widgetId")
        scheduleWidgetUpdate(widgetId = widgetId, newOptions = newOptions)
    }

    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, apiLevel: Int) {
        CardLabLogger.infoTagged(TAG, "Battery Widget onWidgetRequestUpdate: $widgetId")
        DeviceProfileRegistry.addPendingProfile(widgetId)
        // Within this coroutine the phone's own battery is added to registeredItems before the
        // card is built, so the full update can include it.
        AppDispatchers.mainScope().launch {
            initialise()
            addPhoneBattery()
            scheduleWidgetUpdate(widgetId = widgetId, newOptions = options)
        }
        // Registers the widget's size class and host package with BatteryWidget, independently of
        // the card build above.
        pushWidgetConfig(widgetId = widgetId, bundle = options)
    }

    override fun onWidgetDelete(widgetId: Int) {
        super.onWidgetDelete(widgetId)
        DeviceProfileRegistry.removePendingProfile(widgetId)
        // The repository is released only when the container reports no big or small widget left.
        AppDispatchers.mainScope().launch {
            if (getWidgetIds().isEmpty()) {
                batteryRepository.release()
            }
        }
        removeWidgetFromService(widgetId)
    }

    override fun onHostViewResumed(widgetId: Int, apiLevel: Int) {
        super.onHostViewResumed(widgetId, apiLevel)
        CardLabLogger.debugTagged(TAG, "Battery Widget onHostViewResumed: $widgetId")
        AppDispatchers.mainScope().launch {
            // Restores the repository first, then pushes a permission-only update if the
            // permission result changed since the last push for this widget.
            restoreWidgets()
            onPermissionStateChanged(widgetId = widgetId)
        }
    }

    private fun onPermissionStateChanged(widgetId: Int) {
        val currentState = checkPermissionOnly()
        // Example: on the first resume the stored value is null and the check gives false, so even
        // a denied state is pushed once; a later identical result pushes nothing.
        if (currentState != permissionStates[widgetId]) {
            pushBatteryCard(
                widgetId = widgetId,
                withPermission = true,
                withDevices = false
            )
            permissionStates[widgetId] = currentState
        }
    }

    override fun getWidgetConfigInfo(
        widgetId: Int,
        configKey: String,
        configValue: Bundle?
    ): Bundle? {
        // Only this key is answered; the click is intercepted only when a context is attached and
        // the connect permission is granted, and any other key yields null.
        if (configKey == "should_intercept_click") {
            val shouldIntercept = context?.let {
                BatteryUtil.hasBluetoothConnectPermission(it)
            } ?: false
            val bundle = Bundle()
            bundle.putBoolean("should_intercept_click", shouldIntercept)
            return bundle
        }
        return null
    }

    private fun removeWidgetFromService(widgetId: Int) {
        AppDispatchers.mainScope().launch {
            BatteryWidget.removeWidget(widgetId)
        }
    }

    private fun pushWidgetConfig(widgetId: Int, bundle: Bundle?) {
        AppDispatchers.mainScope().launch {
            val packageName = container?.getCardMetaInfo(widgetId)?.packageName ?: ""
            BatteryWidget.addWidget(
                widgetId = widgetId,
                large = isBigWidget(bundle),
                host = packageName
            )
        }
    }

    private suspend fun restoreWidgets() {
        // Without permission checkAuthorization has already released the repository and armed the
        // scan-state watcher, so nothing else runs here.
        if (checkAuthorization().not()) return
        val started = batteryRepository.start()
        // When start() fails the repository is asked for its no-device state instead of observing
        // batteries.
        if (!started) {
            batteryRepository.queryNothingDevices()
        } else {
            batteryRepository.queryAllBattery()
            observeBatteries()
        }
    }

    private fun getWidgetIds(): IntArray {
        val big = container?.getWidgetIds(
            BatteryComponents.bigComponent()
        ) ?: IntArray(0)
        val small = container?.getWidgetIds(
            BatteryComponents.smallComponent()
        ) ?: IntArray(0)
        // Big ids come first in the result; a missing container yields an empty array for either
        // part.
        return big + small
    }

    private fun isBigWidget(bundle: Bundle?): Boolean {
        val height = bundle?.getInt(KEY_HEIGHT) ?: 0
        val width = bundle?.getInt(KEY_WIDTH) ?: 0
        val spanX = bundle?.getInt(KEY_SPAN_X) ?: 0
        val spanY = bundle?.getInt(KEY_SPAN_Y) ?: 0
        // Bundle.getInt returns 0 for an absent key, so a null bundle or a missing size counts as
        // big. Example: spans 2 and 2 sum to 4, big; spans 1 and 1 with height and width 110 sum
        // to 2, small.
        return (spanX + spanY >= 4) || height == 0 || width == 0
    }

    private fun pushBatteryCard(widgetId: Int, withPermission: Boolean, withDevices: Boolean) {
        AppDispatchers.ioScope().launch {
            // Uses the stored options bundle; if the container has none, no partial update is
            // sent.
            val bundle = container?.getWidgetBundle(widgetId)
            if (bundle != null) {
                val card = buildCard(
                    widgetId = widgetId,
                    pkgName = resolvePackageName(),
                    bundle = bundle,
                    withPermission = withPermission,
                    withDevices = withDevices
                )
                // Sent through partUpdateAppWidget, unlike the full pushAppWidgetUpdate in
                // scheduleWidgetUpdate.
                container?.partUpdateAppWidget(widgetId, card.toString(), false)
            }
        }
    }

    private fun initialise() {
        // checkAuthorization runs first, so without permission start() is never called.
        if (checkAuthorization() && batteryRepository.start()) {
            CardLabLogger.debugTagged(TAG, "on initialise")
            AppDispatchers.mainScope().launch {
                batteryRepository.queryAllBattery()
                observeBatteries()
            }
        }
    }

    private fun observeBatteries() {
        // Cancelling the previous job keeps a single collector even when observeBatteries is
        // reached from several paths.
        batteryRepository.queryJob?.cancel()
        batteryRepository.queryJob = AppDispatchers.mainScope().launch {
            // debounce waits for 500 ms without a new emission, so a burst of device changes
            // yields one pass; collectLatest then cancels a pass still running when a newer list
            // arrives.
            batteryRepository.getDevicesStateFlow()
                .debounce(timeoutMillis = { DEBOUNCE_DELAY })
                .collectLatest { devices ->
                    if (devices == batteryRepository.registeredItems) {
                        return@collectLatest
                    }
                    CardLabLogger.debugTagged(TAG, "Battery onChange started")
                    // The cache is rebuilt from scratch with each device's battery info, in flow
                    // order.
                    batteryRepository.registeredItems.clear()
                    devices.forEach { device ->
                        CardLabLogger.debugTagged(
                            TAG,
                            "Battery onChange batteryInfo: ${device.batteryInfo()}"
                        )
                        batteryRepository.registeredItems.add(device.batteryInfo())
                    }
                    CardLabLogger.debugTagged(TAG, "Battery onChange ended")
                    // An empty list leaves the cache empty but sends no update, so widgets keep
                    // their last card until another one is built.
                    if (batteryRepository.registeredItems.isNotEmpty()) {
                        getWidgetIds().forEach { widgetId ->
                            pushBatteryCard(
                                widgetId = widgetId,
                                withPermission = false,
                                withDevices = true
                            )
                        }
                    }
                }
        }
    }

    private fun scheduleWidgetUpdate(widgetId: Int, newOptions: Bundle?) {
        AppDispatchers.ioScope().launch {
            // Options passed in from a size change take precedence over the stored bundle;
            // buildCard also accepts null.
            val bundle = newOptions ?: container?.getWidgetBundle(widgetId)
            val card = buildCard(
                widgetId = widgetId,
                pkgName = resolvePackageName(),
                bundle = bundle
            )
            CardLabLogger.debugTagged(TAG, "updateAppWidget>>> widgetId: $widgetId")
            container?.pushAppWidgetUpdate(widgetId, card.toString())
        }
    }

    private fun addPhoneBattery() {
        // Does nothing when the repository reports no phone device.
        batteryRepository.getPhoneDevice()?.also { device ->
            CardLabLogger.debugTagged(TAG, "getPhoneBattery: $device")
            val info = device.batteryInfo()
            val items = batteryRepository.registeredItems
            // An older phone snapshot (another level) is replaced in its place, so the phone shows
            // once and keeps its position.
            synchronized(items) {
                val updated = items.map { if (it.address() == info.address()) info else it }
                items.clear()
                items.addAll(updated)
                items.add(info)
            }
        }
    }

    private fun checkAuthorization(): Boolean {
        // Without the connect permission the repository is stopped and any previous watcher is
        // cancelled before a new one is launched, so one watcher is active at a time.
        if (!BatteryUtil.hasBluetoothConnectPermission(requireContext())) {
            batteryRepository.release()
            batteryRepository.batteryLevelJob?.cancel()
            // Re-initialise and refresh every widget once the observed state turns true
            batteryRepository.batteryLevelJob = AppDispatchers.mainScope().launch {
                batteryRepository.getScanEnabledState().collectLatest { enabled ->
                    if (enabled && checkPermissionOnly()) {
                        addPhoneBattery()
                        initialise()
                        AppDispatchers.mainScope().launch {
                            getWidgetIds().forEach { widgetId ->
                                onPermissionStateChanged(widgetId)
                            }
                        }
                    }
                }
            }
            return false
        }
        return true
    }

    /**
     * Chooses layout, authority and always-on-display layout from isBigWidget, fills the main
     * card, then fills a second card on the always-on-display layout with the same content and
     * attaches it through setSimpleCard. With both flags false the full view is built; with either
     * flag set only the device list and/or permission flag is filled.
     */
    fun buildCard(
        widgetId: Int,
        pkgName: String,
        bundle: Bundle?,
        withPermission: Boolean = false,
        withDevices: Boolean = false
    ): CardInfo {
        val isBig = isBigWidget(bundle)
        // The 207 default applies only to a null bundle; a bundle without the key gives 0.
        // Example: width 300 and height 250 give smallSize 250; a null bundle gives 207.
        val height = bundle?.getInt(KEY_HEIGHT) ?: 207

        val smallSize = min(bundle?.getInt(KEY_WIDTH) ?: 207, height)
        val cardLayoutId =
            if (isBig) R.layout.widget_item_battery else R.layout.widget_item_battery_1x1

        val commAuthority =
            if (isBig) COMMUNICATION_AUTHORITY_BIG else COMMUNICATION_AUTHORITY_SMALL

        val aodLayoutId = if (isBig) R.layout.widget_battery_aod else R.layout.widget_battery_1x1_aod

        val cardInfo = CardInfo(cardLayoutId, pkgName, commAuthority)
        if (!withPermission && !withDevices) {
            fillBatteryView(cardInfo, widgetId, smallSize, isBig)
            val aodCard = CardInfo(aodLayoutId, pkgName, commAuthority)
            fillBatteryView(aodCard, widgetId, smallSize, isBig)
            cardInfo.setSimpleCard(aodCard)
        } else {
            fillBatteryCard(cardInfo, withPermission, withDevices)
            val aodCard = CardInfo(aodLayoutId, pkgName, commAuthority)
            fillBatteryCard(aodCard, withPermission, withDevices)
            cardInfo.setSimpleCard(aodCard)
        }

        return cardInfo
    }

    private fun fillBatteryCard(
        cardInfo: CardInfo,
        withPermission: Boolean,
        withDevices: Boolean
    ) {
        val container = BatteryContainerView(R.id.battery_view)
        // ArrayList copies the cache, so later changes to registeredItems don't alter a card
        // already built.
        if (withDevices && batteryRepository.registeredItems.isNotEmpty()) {
            container.setBatteryInfo(ArrayList(batteryRepository.registeredItems))
        }
        if (withPermission) {
            container.setPermission(
                BatteryUtil.hasBluetoothConnectPermission(requireContext())
            )
        }
        cardInfo.addViews(container)
    }

    private fun resolvePackageName(): String {
        // Falls back to "unknown" when no context is attached.
        return context?.packageName ?: "unknown"
    }

    private fun checkPermissionOnly(): Boolean {
        return BatteryUtil.hasBluetoothConnectPermission(requireContext())
    }

    private fun fillBatteryView(
        cardInfo: CardInfo,
        widgetId: Int,
        smallSize: Int,
        isBig: Boolean
    ) {
        val batteryContainer = BatteryContainerView(R.id.battery_view)
        batteryContainer.setBatteryWidgetId(widgetId)
        if (batteryRepository.registeredItems.isNotEmpty()) {
            CardLabLogger.debugTagged(
                TAG,
                "batteryManager.batteryList size: ${batteryRepository.registeredItems.size}"
            )
            batteryContainer.setBatteryInfo(ArrayList(batteryRepository.registeredItems))
        }
        // Reference widths in dp for the two layouts. Example: smallSize 216 px against dp2px(72)
        // of 216 px gives ratio 1.0; smallSize 108 px gives 0.5.
        val width = if (isBig) 172 else 72
        val ratio = smallSize.toFloat() / DisplayUtils.dp2px(requireContext(), width)
        if (isBig) {
            batteryContainer.setBatteryDisplayRatio(ratio)
        } else {
            batteryContainer.setSmallBatteryDisplayRatio(ratio)
            // The small card is made square, sized to the shorter side computed in buildCard.
            batteryContainer.setWidth(smallSize)
            batteryContainer.setHeight(smallSize)
        }
        batteryContainer.setPermission(
            BatteryUtil.hasBluetoothConnectPermission(requireContext())
        )
        val pagerController = PagerController(R.id.battery_view)
        // Tapping the battery view sends a broadcast with ACTION_AUTHORIZATION_BATTERY addressed
        // to this package, built with the widget id and an immutable PendingIntent.
        val intent = IntentData(
            action = ACTION_AUTHORIZATION_BATTERY,
            packageName = resolvePackageName()
        ).apply {
            setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        pagerController.setOnClickIntent(
            PendingIntentInfo.factory.createBroadcastInfo(
                widgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        cardInfo.addActions(pagerController)

        val scheduleInfo = BroadcastConfig()
        scheduleInfo.notifyViewResumed()
        cardInfo.setScheduleInfo(scheduleInfo)

        val serviceView =
            RemoteServiceViewElement(R.id.battery_view)
        // Adds a remote view service addressed by ACTION_BATTERY_ALIVE_SERVICE in this package,
        // placed on the same view id as the battery container.
        serviceView.setRemoteViewService(
            IntentData(
                ACTION_BATTERY_ALIVE_SERVICE,
                requireContext().packageName
            )
        )
        cardInfo.addViews(batteryContainer, serviceView)
    }

    companion object {
        private const val ACTION_AUTHORIZATION_BATTERY =
            "com.taltato.action.authorization_battery"
        private const val ACTION_BATTERY_ALIVE_SERVICE =
            "com.taltato.action.BATTERY_ALIVE_SERVICE"
        private const val COMMUNICATION_AUTHORITY_BIG =
            "com.taltato.hearthstone.authority.battery.big"
        private const val COMMUNICATION_AUTHORITY_SMALL =
            "com.taltato.hearthstone.authority.battery.small"
        /**
         * Keys read from the widget options bundle by isBigWidget and buildCard.
         */
        private const val KEY_HEIGHT = "height"
        private const val KEY_WIDTH = "width"
        private const val KEY_SPAN_X = "span_x"
        private const val KEY_SPAN_Y = "span_y"
        /**
         * Milliseconds without a new emission before observeBatteries handles a device list.
         */
        private const val DEBOUNCE_DELAY = 500L
        private const val TAG = "BatteryCardProvider"
    }
}
