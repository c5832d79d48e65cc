/*
 * Keeps one live set of battery readings for the phone and its connected Bluetooth devices, and
 * publishes it as a state flow. Each device is routed to one of three strategies: watch, fast pair
 * or general. Watch devices are queried asynchronously and retried on a timer. The others are read
 * at once. Results from all strategies' flows, from monitor callbacks and from queryAllBattery are
 * merged into batteryResults, which keeps one entry per address. Each change is pushed out by
 * emitDevices. start must run before the strategies and collectors exist, and callbacks only
 * publish after queryAllBattery has set isQuerying.
 */
package app.bluetooth.monitor

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.device.NothingOsCore
import com.taltato.hearthstone.common.CardLabLogger
import app.bluetooth.battery2.BatteryInfoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bluetooth.model.BatteryEvent
import app.bluetooth.model.BatteryInfo
import app.bluetooth.model.BluetoothDeviceInfo
import app.bluetooth.battery.DeviceBatteryStrategy
import app.bluetooth.battery.FastPairDeviceStrategy
import app.bluetooth.battery.GeneralDeviceStrategy
import app.bluetooth.battery.PhoneBatteryStrategy
import unnamed.AppDispatchers
import app.device2.BatteryUtil
import app.device2.removeAllMatching
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives connect, disconnect, add and battery-level callbacks from the BluetoothDeviceMonitor
 * that start creates with this instance as its listener.
 */
class NtBatteryManager private constructor(private val context: Context) : BluetoothDeviceMonitor.DeviceListener {

    private val devicesStateFlow: MutableStateFlow<Set<BluetoothDeviceInfo>> = MutableStateFlow(emptySet())
    private val devicesState: StateFlow<Set<BluetoothDeviceInfo>> = devicesStateFlow.asStateFlow()
    private val scanFlagFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val scanFlagState: StateFlow<Boolean> = scanFlagFlow.asStateFlow()
    private var strategyFlowJob: Job? = null
    private var statefulWatchJob: Job? = null
    private var fastPairJob: Job? = null
    private var phoneFlowJob: Job? = null
    private var deviceListJob: Job? = null

    /**
     * Set by queryAllBattery and cleared by release. While false, monitor callbacks update
     * tracking but do not publish, and new connections are parked in pendingQueries.
     */
    private var isQuerying = false

    /**
     * Address last reported through onDeviceAdded; updateConnectedFlag marks the matching result
     * as the connected one.
     */
    private var watchAddress: String? = null
    @Volatile
    private var phoneStrategy: PhoneBatteryStrategy? = null
    private var watchStrategy: DeviceBatteryStrategy? = null
    private var fastPairStrategy: FastPairDeviceStrategy? = null
    private var generalStrategy: GeneralDeviceStrategy? = null
    private var deviceMonitor: BluetoothDeviceMonitor? = null

    /**
     * Every writer removes entries with the same address before adding, so the set holds at most
     * one entry per address, and insertion order follows the latest update.
     */
    private val batteryResults: MutableSet<BluetoothDeviceInfo> =
        Collections.synchronizedSet(LinkedHashSet<BluetoothDeviceInfo>())
    /**
     * nDevices, fpDevices and commonDevices are the watch, fast pair and general groups. A device
     * moves between them when another strategy claims it.
     */
    private val nDevices: MutableSet<BluetoothDevice> = Collections.synchronizedSet(LinkedHashSet<BluetoothDevice>())
    private val fpDevices: MutableSet<BluetoothDevice> = Collections.synchronizedSet(LinkedHashSet<BluetoothDevice>())
    private val commonDevices: MutableSet<BluetoothDevice> =
        Collections.synchronizedSet(LinkedHashSet<BluetoothDevice>())
    /**
     * Devices that connected while isQuerying was false; collectConnectedDevices drains them on
     * the next query.
     */
    private val pendingQueries: MutableSet<BluetoothDevice> =
        Collections.synchronizedSet(LinkedHashSet<BluetoothDevice>())

    /**
     * Retry counters and pending 2-second fallback checks, both keyed by address, used by
     * executeQuery and strategyFallbackQueryWith.
     */
    private val queryFallbackTimes = ConcurrentHashMap<String, Int>()
    private val fallbackJobs = ConcurrentHashMap<String, Job>()
    /**
     * Connection start times in milliseconds, set in onDeviceConnected and removed on disconnect.
     */
    private var connectedTimes = ConcurrentHashMap<String, Long>()
    private var initialized = AtomicBoolean(false)

    var registeredItems: MutableSet<battery.BatteryInfo> = Collections.synchronizedSet(LinkedHashSet<battery.BatteryInfo>())
        private set

    var queryJob: Job? = null

    var batteryLevelJob: Job? = null

    /**
     * Refreshes the connected flag and connection times in place, then publishes a snapshot copy,
     * so later changes to batteryResults never alter the emitted set. A new call cancels the
     * previous publishing coroutine before launching its own.
     */
    private fun emitDevices() {
        updateConnectedFlag()
        updateConnectedTime()
        deviceListJob?.cancel()
        deviceListJob = AppDispatchers.ioScope().launch {
            val devices = synchronized(batteryResults) { batteryResults.toSet() }
            devicesStateFlow.emit(devices)
        }
    }

    /**
     * Only one non-phone entry is meant to be marked connected. The first connected entry other
     * than the phone is cleared, then the entry for watchAddress is set. With no watchAddress,
     * flags are left as they are.
     */
    private fun updateConnectedFlag() {
        if (watchAddress != null) {
            synchronized(batteryResults) {
                batteryResults.firstOrNull { it.status.isConnected && it.address != "phone_address" }
            }?.status?.isConnected = false
            synchronized(batteryResults) {
                batteryResults.firstOrNull { it.address == watchAddress }
            }?.apply {
                status.isConnected = true
            }
        }
    }

    /**
     * Entries without a recorded time, such as the phone, get 0L; this resets a stale time after a
     * disconnect.
     */
    private fun updateConnectedTime() {
        synchronized(batteryResults) {
            batteryResults.forEach { device ->
                val connectedTime = connectedTimes[device.address]
                device.status.connectedTime = connectedTime ?: 0L
            }
        }
    }

    // Sorts the device into the watch, fast pair or general group; watch devices are queried asynchronously.
    private fun handleDevice(device: BluetoothDevice, force: Boolean = false): BluetoothDeviceInfo? {
        // The force flag skips the watch route. For example, a device that connectDevice rejects
        // and that is not a watch goes to fast pair if it qualifies, and otherwise to general; the
        // same happens to any device when force is true.
        if ((!isSupportedByStrategy(device) && !isWatchDevice(device)) || force) {
            if (isFastPairDevice(device)) {
                return handleFastPairDevice(device)
            }
            return handleGeneralDevice(device)
        }
        return handleWatchDevice(device)
    }

    /**
     * Replaces any tracked device with the same address, then stores the strategy's reading at
     * once. A null reading leaves batteryResults unchanged.
     */
    private fun handleFastPairDevice(device: BluetoothDevice): BluetoothDeviceInfo? {
        CardLabLogger.debugTagged(TAG, "isFastPairDevice: $device")
        synchronized(fpDevices) {
            fpDevices.removeIf { value: BluetoothDevice -> value.address == device.address }
            fpDevices.add(device)
        }
        return fastPairStrategy?.getBatteryInfo(device)?.also { info ->
            synchronized(batteryResults) {
                batteryResults.removeIf { devInfo -> devInfo.address == info.address }
                batteryResults.add(info)
            }
        }
    }

    /**
     * Same pattern as the fast pair path, with the general strategy.
     */
    private fun handleGeneralDevice(device: BluetoothDevice): BluetoothDeviceInfo? {
        CardLabLogger.debugTagged(TAG, "isGeneralDevice: $device")
        synchronized(commonDevices) {
            commonDevices.removeIf { value: BluetoothDevice -> value.address == device.address }
            commonDevices.add(device)
        }
        return generalStrategy?.getBatteryInfo(device)?.also { info ->
            synchronized(batteryResults) {
                batteryResults.removeIf { devInfo -> devInfo.address == info.address }
                batteryResults.add(info)
            }
        }
    }

    /**
     * Returns null because the reading arrives later through the watch strategy's
     * connectedDeviceFlow; callers must not expect an immediate result.
     */
    private fun handleWatchDevice(device: BluetoothDevice): BluetoothDeviceInfo? {
        CardLabLogger.debugTagged(TAG, "isNothingDevice: $device")
        synchronized(nDevices) {
            nDevices.removeIf { it.address == device.address }
            nDevices.add(device)
        }
        executeQuery(device)
        return null
    }

    /**
     * All three checks must pass: the battery widget is enabled, the OS core reports connected,
     * and the helper finds a valid battery for the device.
     */
    private fun isFastPairDevice(device: BluetoothDevice): Boolean {
        if (FastPairDeviceStrategy.isBatteryWidgetEnabled().not()) {
            return false
        }
        if (NothingOsCore.isConnected().not()) {
            return false
        }
        return BatteryInfoHelper.isBatteryValid(device)
    }

    /**
     * A direct watch match returns true regardless of readiness. The broader isNothingDevice check
     * applies only when BatteryUtil reports ready. Before start or after release the strategy is
     * null and the answer is false.
     */
    fun isWatchDevice(device: BluetoothDevice): Boolean {
        val strategy = watchStrategy
        return if (strategy != null) {
            if (strategy.isWatchDevice(device)) {
                return true
            }
            if (BatteryUtil.isNothingXReady(context).not()) {
                return false
            }
            strategy.isNothingDevice(device)
        } else {
            CardLabLogger.infoTagged(
                TAG,
                "check isNothingDevice, NTStrategy is null, return false"
            )
            false
        }
    }

    /**
     * True when the address is in none of the three device groups. Collectors use this to drop
     * readings for devices this manager is not tracking. pendingQueries is not consulted.
     */
    private fun hasNoMatchingDevice(data: BluetoothDeviceInfo): Boolean {
        val mutableSet = mutableSetOf<BluetoothDevice>().apply {
            synchronized(nDevices) { addAll(nDevices) }
            synchronized(fpDevices) { addAll(fpDevices) }
            synchronized(commonDevices) { addAll(commonDevices) }
        }
        return synchronized(mutableSet) {
            mutableSet.any {
                it.address == data.address
            }
        }.not()
    }

    /**
     * Starts four independent collectors, watch info, stateful watch events, fast pair and phone,
     * each cancelling its previous job first. It reads the strategy fields, so it must run after
     * start has created them; a null strategy or flow only logs.
     */
    private fun startCollectFlow() {
        strategyFlowJob?.cancel()
        strategyFlowJob = AppDispatchers.ioScope().launch {
            watchStrategy?.connectedDeviceFlow?.collect(StrategyInfoCollector())
                ?: CardLabLogger.infoTagged(
                    TAG,
                    "check null pointer NTStrategy: $watchStrategy; batteryInfoFlow: ${watchStrategy?.connectedDeviceFlow}"
                )
        }
        //stateful
        statefulWatchJob?.cancel()
        statefulWatchJob = AppDispatchers.ioScope().launch {
            watchStrategy?.watchStateFlow?.collect(StatefulWatchCollector())
                ?: CardLabLogger.infoTagged(
                    TAG,
                    "check null pointer NTStrategy: $watchStrategy; statefulWatchDevice: ${watchStrategy?.watchStateFlow}"
                )
        }
        //fastpair
        fastPairJob?.cancel()
        fastPairJob = AppDispatchers.ioScope().launch {
            fastPairStrategy?.getDeviceStateFlow()?.collect(FastPairInfoCollector())
                ?: CardLabLogger.infoTagged(
                    TAG,
                    "check null pointer FPStrategy: $fastPairStrategy; batteryInfoFlow: ${fastPairStrategy?.getDeviceStateFlow()}"
                )
        }
        //phone
        phoneFlowJob?.cancel()
        phoneFlowJob = AppDispatchers.ioScope().launch {
            phoneStrategy?.batteryFlow?.collect(PhoneInfoCollector())
                ?: CardLabLogger.infoTagged(
                    TAG,
                    "check null pointer phoneStrategy: $phoneStrategy; batteryInfoFlow: ${phoneStrategy?.batteryFlow}"
                )
        }
    }

    /**
     * Returns an empty set unless the monitor reports a connected device. Otherwise it re-runs
     * handleDevice on every tracked and pending device and clears the pending list. Watch devices
     * add nothing here because handleWatchDevice returns null.
     */
    private fun collectConnectedDevices(): MutableSet<BluetoothDeviceInfo> {
        val reportInfos = LinkedHashSet<BluetoothDeviceInfo>()
        if (deviceMonitor?.isBTDeviceConnected() == true) {
            val mutableSet = mutableSetOf<BluetoothDevice>().apply {
                synchronized(nDevices) { addAll(nDevices) }
                synchronized(fpDevices) { addAll(fpDevices) }
                synchronized(commonDevices) { addAll(commonDevices) }
                synchronized(pendingQueries) { addAll(pendingQueries) }
            }
            pendingQueries.clear()
            synchronized(mutableSet) {
                mutableSet.toMutableSet().forEach {
                    val info = handleDevice(it)
                    if (info != null) {
                        reportInfos.add(info)
                    }
                }
            }
        }
        return reportInfos
    }

    /**
     * Sends a watch battery request, then schedules a fallback check 2000 ms later. Any earlier
     * check for the same address is cancelled first, so only the newest request is followed up.
     */
    private fun executeQuery(device: BluetoothDevice) {
        AppDispatchers.ioScope().launch {
            watchStrategy?.requestBatteryInfo(device)
            fallbackJobs[device.address]?.cancel()
            fallbackJobs[device.address] = launch {
                delay(2000)
                strategyFallbackQueryWith(device)
            }
        }
    }

    /**
     * The counter is reset to 0 only if present, so an address never retried gains no entry.
     */
    private fun removeFallbackQuery(address: String) {
        queryFallbackTimes.computeIfPresent(address) { _: String, _: Int ->
            0
        }
        fallbackJobs.remove(address)?.cancel()
    }

    /**
     * Tracing the counter: the first check sees 0 and retries with 1, and retries continue up to
     * 4. When the count is 4, which is above 3, the device is forced through the fast pair or
     * general route. That makes five watch requests in all before falling back.
     */
    private fun strategyFallbackQueryWith(device: BluetoothDevice) {
        val hasDevice = synchronized(batteryResults) {
            batteryResults.any { it.address == device.address }
        }
        // A reading already arrived, so the retry chain ends here.
        if (hasDevice) {
            queryFallbackTimes.remove(device.address)
            fallbackJobs.remove(device.address)
            return
        }
        // A device no longer in nDevices has disconnected or moved to another group, so its retry
        // state is dropped without a new request.
        if (nDevices.contains(device)) {
            val retryCount = queryFallbackTimes.getOrDefault(device.address, 0)
            if (retryCount <= 3) {
                CardLabLogger.debugTagged(
                    TAG, "retryStrategyWhenQueryFail " +
                            "device: $device, " +
                            "retryTimes: $retryCount"
                )
                queryFallbackTimes[device.address] = retryCount + 1
                executeQuery(device)
            } else {
                queryFallbackTimes.remove(device.address)
                fallbackJobs.remove(device.address)
                // retries used up, fall back to the fast pair or general strategy
                handleDevice(device, true)
                emitDevices()
            }
        } else {
            queryFallbackTimes.remove(device.address)
            fallbackJobs.remove(device.address)
        }
    }

    /**
     * Called when the watch strategy reports a device, so a device that earlier fell back to fast
     * pair or general leaves that group and its strategy is told to release it.
     */
    private fun removeTargetDevices(data: BluetoothDeviceInfo) {
        synchronized(fpDevices) {
            fpDevices.firstOrNull { device -> device.address == data.address }
        }?.let {
            fpDevices.remove(it)
            fastPairStrategy?.onDeviceDisconnected(it)
        }
        synchronized(commonDevices) {
            commonDevices.firstOrNull { device -> device.address == data.address }
        }?.let {
            commonDevices.remove(it)
            generalStrategy?.onDeviceRemoved(it)
        }
    }

    /**
     * Synchronized so concurrent first calls create a single PhoneBatteryStrategy.
     */
    @Synchronized
    private fun getOrCreatePhoneStrategy(): PhoneBatteryStrategy {
        return phoneStrategy ?: PhoneBatteryStrategy(context).also { phoneStrategy = it }
    }

    /**
     * Exposes the read-only view; values are snapshots copied in emitDevices.
     */
    fun getDevicesStateFlow(): StateFlow<Set<BluetoothDeviceInfo>> {
        return devicesState
    }

    /**
     * Searches only the three device groups, not pendingQueries, and returns null for an untracked
     * address.
     */
    fun findDevice(address: String): BluetoothDevice? {
        val mutableSet = mutableSetOf<BluetoothDevice>().apply {
            synchronized(nDevices) { addAll(nDevices) }
            synchronized(fpDevices) { addAll(fpDevices) }
            synchronized(commonDevices) { addAll(commonDevices) }
        }
        return synchronized(mutableSet) {
            mutableSet.firstOrNull {
                it.address == address
            }
        }
    }

    /**
     * Opens the watch strategy's detail screen only for addresses in one of the device groups;
     * unknown addresses are ignored.
     */
    fun releaseStrategyDevice(address: String) {
        val devices = mutableSetOf<BluetoothDevice>().apply {
            synchronized(nDevices) { addAll(nDevices) }
            synchronized(fpDevices) { addAll(fpDevices) }
            synchronized(commonDevices) { addAll(commonDevices) }
        }
        synchronized(devices) {
            if (devices.any { it.address == address }) {
                watchStrategy?.openBluetoothDetail(address)
            }
        }
    }

    /**
     * False when the watch strategy is absent, that is before start or after release.
     */
    fun isSupportedByStrategy(device: BluetoothDevice): Boolean {
        return watchStrategy?.connectDevice(device) ?: false
    }

    /**
     * All of these must hold: the address is in nDevices, the strategy confirms it as a watch, and
     * its current result has status.state equal to zero. A missing result counts as not ready.
     */
    fun isNothingReadyFor(address: String): Boolean {
        val device = synchronized(nDevices) {
            nDevices.firstOrNull { address == it.address }
        }
        val ready = synchronized(batteryResults) {
            batteryResults.firstOrNull { address == it.address }
        }?.let {
            it.status.state == 0
        } ?: false
        return device != null && watchStrategy?.isWatchDevice(device) == true && ready
    }

    fun getScanEnabledState(): StateFlow<Boolean> = scanFlagState

    /**
     * compareAndSet lets only the first call after construction or release proceed; later calls
     * return false without side effects. Existing strategies are kept through the elvis operators,
     * and collectors start last because they read those fields.
     */
    fun start(): Boolean {
        if (initialized.compareAndSet(false, true).not()) {
            return false
        }
        CardLabLogger.debugTagged(TAG, "onInit..")
        // get phone battery
        getOrCreatePhoneStrategy()
        watchStrategy = watchStrategy ?: DeviceBatteryStrategy(context)
        fastPairStrategy = fastPairStrategy ?: FastPairDeviceStrategy()
        generalStrategy = generalStrategy ?: GeneralDeviceStrategy()
        deviceMonitor = deviceMonitor ?: BluetoothDeviceMonitor(context, this)
        startCollectFlow()
        return true
    }

    /**
     * Resets initialized so start can run again. It stops publishing by clearing isQuerying,
     * cancels collectors and retries, empties every tracking set, publishes an empty set, and
     * releases and nulls each strategy and the monitor.
     */
    fun release() {
        CardLabLogger.debugTagged(TAG, "onRelease..")
        isQuerying = false
        initialized.set(false)
        // cancel coroutineScope job
        strategyFlowJob?.cancel()
        fastPairJob?.cancel()
        statefulWatchJob?.cancel()
        phoneFlowJob?.cancel()
        batteryResults.clear()
        devicesStateFlow.value = emptySet()
        nDevices.clear()
        watchAddress = null
        fpDevices.clear()
        commonDevices.clear()
        connectedTimes.clear()
        queryFallbackTimes.clear()
        fallbackJobs.values.forEach {
            it.cancel()
        }
        fallbackJobs.clear()
        watchStrategy?.destroy()
        watchStrategy = null
        fastPairStrategy?.release()
        fastPairStrategy = null
        generalStrategy?.clear()
        generalStrategy = null
        phoneStrategy?.dispose()
        phoneStrategy = null
        deviceMonitor?.release()
        deviceMonitor = null
        batteryLevelJob?.cancel()
        queryJob?.cancel()
        registeredItems.clear()
        pendingQueries.clear()
    }

    /**
     * Starts the launch activity of a fixed package, using the supplied context rather than the
     * stored one.
     */
    fun openWatchApp(context: Context) {
        context.startActivity(
            context.packageManager.getLaunchIntentForPackage(
                "com.taltato.cmf.watch"
            )
        )
    }

    /**
     * False for untracked addresses; otherwise the watch strategy decides support for the tracked
     * device.
     */
    fun isConnectedSupported(address: String): Boolean {
        val devices = mutableSetOf<BluetoothDevice>().apply {
            synchronized(nDevices) { addAll(nDevices) }
            synchronized(fpDevices) { addAll(fpDevices) }
            synchronized(commonDevices) { addAll(commonDevices) }
        }
        val device = synchronized(devices) {
            devices.firstOrNull { it.address == address }
        }
        return if (device != null) {
            watchStrategy?.isSupportedDevice(device) ?: false
        } else {
            false
        }
    }

    /**
     * Turns on publishing for later callbacks, merges readings from connected and pending devices
     * into the live results, and emits when any arrived. The phone reading is added only to the
     * returned set; the live set gets it from PhoneInfoCollector. Watch readings come later
     * through the flows.
     */
    suspend fun queryAllBattery(): Set<BluetoothDeviceInfo> {
        CardLabLogger.debugTagged(TAG, "queryAllBattery")
        isQuerying = true
        val allBatteryInfo: MutableSet<BluetoothDeviceInfo> = LinkedHashSet<BluetoothDeviceInfo>()
        allBatteryInfo.addAll(collectConnectedDevices())
        // Devices already connected (and those connected before querying) join the live results.
        if (allBatteryInfo.isNotEmpty()) {
            synchronized(batteryResults) {
                allBatteryInfo.forEach { info -> batteryResults.removeIf { it.address == info.address }; batteryResults.add(info) }
            }
            emitDevices()
        }
        val batteryInfo = getPhoneDevice()
        if (batteryInfo != null) {
            allBatteryInfo.add(batteryInfo)
        }
        return allBatteryInfo
    }

    /**
     * Uses the same fixed phone address that updateConnectedFlag excludes from clearing.
     */
    fun getPhoneDevice(): BluetoothDeviceInfo? {
        return getOrCreatePhoneStrategy().getBatteryInfo("phone_address")
    }

    /**
     * Re-queries only nDevices members that the strategy still confirms as watches, each with its
     * own retry chain; nothing runs when the monitor reports no connected device.
     */
    fun queryNothingDevices() {
        if (deviceMonitor?.isBTDeviceConnected() == true) {
            synchronized(nDevices) {
                nDevices.filter { device: BluetoothDevice ->
                    watchStrategy?.isWatchDevice(device) == true
                }
            }.toMutableSet().forEach {
                executeQuery(it)
            }
        }
    }

    /**
     * Clears timing, retry state, group membership and the stored result for the device. Each
     * strategy that held it is told to release it. The updated set is published only while
     * querying.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice) {
        CardLabLogger.debugTagged(TAG, "onDeviceDisConnected device: $device")
        connectedTimes.remove(device.address)
        queryFallbackTimes.remove(device.address)
        fallbackJobs.remove(device.address)?.cancel()
        if (nDevices.contains(device)) {
            nDevices.remove(device)
            watchStrategy?.releaseDevice(device)
        }
        if (fpDevices.contains(device)) {
            fpDevices.remove(device)
            fastPairStrategy?.onDeviceDisconnected(device)
        }
        if (commonDevices.contains(device)) {
            commonDevices.remove(device)
            generalStrategy?.onDeviceRemoved(device)
        }
        batteryResults.removeAllMatching {
            it.address == device.address
        }
        if (isQuerying) {
            emitDevices()
        }
    }

    /**
     * Records the address that updateConnectedFlag will mark as connected on the next publish.
     */
    override fun onDeviceAdded(device: BluetoothDevice) {
        watchAddress = device.address
        if (isQuerying) {
            emitDevices()
        }
    }

    /**
     * The connection time is always recorded. While querying, the device is classified off the
     * caller's thread and any immediate reading is published. Otherwise it waits in
     * pendingQueries, replacing an older entry with the same address.
     */
    override suspend fun onDeviceConnected(device: BluetoothDevice) {
        CardLabLogger.debugTagged(TAG, "onDeviceConnected: $device")
        connectedTimes[device.address] =
            System.currentTimeMillis()
        if (isQuerying) {
            withContext(Dispatchers.Default) {
                val info = handleDevice(device)
                if (info != null) {
                    synchronized(batteryResults) {
                        batteryResults.removeIf { data -> data.address == info.address }
                        batteryResults.add(info)
                    }
                    emitDevices()
                }
            }
        } else {
            synchronized(pendingQueries) {
                pendingQueries.removeIf { devInfo -> devInfo.address == device.address }
                pendingQueries.add(device)
            }
        }
    }

    /**
     * Only general-group devices use level callbacks; watch and fast pair readings come from their
     * strategies' flows.
     */
    override fun onBatteryLevelChanged(device: BluetoothDevice, level: Int) {
        if (isQuerying && commonDevices.contains(device)) {
            AppDispatchers.ioScope().launch {
                val info =
                    generalStrategy?.getBatteryInfoWithLevel(device, level)
                if (info != null) {
                    synchronized(batteryResults) {
                        batteryResults.removeIf { it.address == info.address }
                        batteryResults.add(info)
                    }
                    emitDevices()
                }
            }
        }
    }

    /**
     * Publishes the flag from an IO coroutine, so the new value is visible to collectors only
     * after that coroutine runs.
     */
    fun setStateFlag(value: Boolean) {
        AppDispatchers.ioScope().launch {
            scanFlagFlow.emit(value)
        }
    }

    companion object {
        private const val TAG = "NTBatteryManager"
        private var INSTANCE: NtBatteryManager? = null

        /**
         * Double-checked creation: the fast path returns an existing instance, and the locked path
         * creates one from the application context so the singleton does not hold an activity.
         */
        fun getInstance(context: Context): NtBatteryManager {
            val current = INSTANCE
            if (current != null) {
                return current
            }
            return synchronized(this) {
                INSTANCE ?: NtBatteryManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Readings for untracked addresses are dropped. Otherwise the device leaves the fast pair and
     * general groups, its pending retry stops, its entry is replaced, and the set is logged and
     * published.
     */
    private inner class StrategyInfoCollector : FlowCollector<BluetoothDeviceInfo?> {
        override suspend fun emit(value: BluetoothDeviceInfo?) {
            value?.let {
                if (hasNoMatchingDevice(it)) {
                    return
                }
                removeTargetDevices(it)
                removeFallbackQuery(it.address)
                synchronized(batteryResults) {
                    batteryResults.removeIf { devInfo -> devInfo.address == it.address }
                    batteryResults.add(it)
                }
                synchronized(batteryResults) {
                    batteryResults.forEach { device ->
                        CardLabLogger.debugTagged(
                            TAG,
                            "NTStrategy flow emit: $device"
                        )
                    }
                }
                emitDevices()
            }
        }
    }

    /**
     * Replaces the stored entry for tracked fast pair readings and publishes; untracked addresses
     * are ignored.
     */
    private inner class FastPairInfoCollector : FlowCollector<BluetoothDeviceInfo?> {
        override suspend fun emit(value: BluetoothDeviceInfo?) {
            value?.let {
                if (hasNoMatchingDevice(it)) {
                    return
                }
                synchronized(batteryResults) {
                    batteryResults.removeIf { devInfo -> devInfo.address == it.address }
                    batteryResults.add(it)
                }
                emitDevices()
            }
        }
    }

    /**
     * Looks up the stored entry by the event device's address and applies the event level to it.
     */
    private inner class StatefulWatchCollector : FlowCollector<BatteryEvent?> {
        override suspend fun emit(value: BatteryEvent?) {
            value?.let { event ->
                val info = (synchronized(batteryResults) {
                    batteryResults.firstOrNull { item -> item.address == event.device.address }
                } as? BatteryInfo)?.withLevel(event.level)
                info?.let {
                    // A new entry with the level, so the state flow sees a changed set.
                    // Only existing BatteryInfo entries are updated. Events for unknown addresses
                    // or other info types are ignored.
                    if (hasNoMatchingDevice(it)) {
                        return
                    }
                    synchronized(batteryResults) {
                        batteryResults.removeIf { devInfo -> devInfo.address == it.address }
                        batteryResults.add(it)
                    }
                    emitDevices()
                }
            }
        }
    }

    /**
     * Phone readings skip the tracked-device check, so the phone entry is always kept up to date
     * once the collector runs.
     */
    private inner class PhoneInfoCollector : FlowCollector<BluetoothDeviceInfo?> {
        override suspend fun emit(value: BluetoothDeviceInfo?) {
            value?.let {
                synchronized(batteryResults) {
                    batteryResults.removeIf { devInfo -> devInfo.address == it.address }
                    batteryResults.add(it)
                }
                emitDevices()
            }
        }
    }
}
