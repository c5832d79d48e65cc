/*
 * Drives a news-podcast home-screen widget: it answers host callbacks (update request, resize,
 * delete, click, resume) and provider `call` methods, and pushes rebuilt widget JSON through
 * `container`. A one-time setup in `addListener`, guarded by a mutex, loads or refreshes podcasts.
 * The same setup registers a network callback, schedules an alarm, hooks the media controller's
 * playback callbacks and starts two coroutines that re-render widgets when repository flows emit.
 * Shared state lives in `PodcastRepository` (news state, error type, fetching flag, pending widget
 * tasks) and in `listenerAdded`, `keepPlayService` and the connectivity flags. `releaseResources`
 * undoes the setup only when no widget task is pending and no caller asked to keep playback alive.
 * The lateinit `skipDialogHelper` and `newsMediaController` are set only in `onCreate`, so every
 * other method depends on it having run with a context.
 */
package com.taltato.hearthstone.news.provider

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.device.ScrollStateProvider
import app.player.JsonResult
import app.news.util.NewsUtil as AppNewsUtil
import com.google.gson.Gson
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.news_service.bean.NewsPodcast
import com.taltato.news_service.bean.NewsState
import com.taltato.news_service.database.NewsDatabase
import com.taltato.news_service.database.PodcastRepository
import com.taltato.news_service.network.skipdialog.SkipDialogHelper
import com.taltato.news_service.playservice.NewsMediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import news.util.NewsUtil
import news.widget.tracking.WidgetEventTracker
import java.util.ArrayList

/**
 * Implements `PlaybackCallback` so the media controller, once `addListener` passes `this` to it,
 * reports item changes and buffering back here for re-rendering.
 */
class NewsReporterProvider : ScrollStateProvider(), NewsMediaController.PlaybackCallback {
    companion object {
        private const val TAG = "NewsReporterProvider"
    }

    /**
     * Set true only at the end of a completed `addListener` and reset in `releaseResources`, so
     * setup runs again after a teardown but not twice in a row.
     */
    private var listenerAdded = false

    /**
     * Handles of the two collectors started in `collectPodcastChanges`; each is cancelled before
     * being replaced and in `releaseResources`, so at most one of each is active.
     */
    private var podcastJob: Job? = null
    private var refreshJob: Job? = null

    /**
     * Lazy because `requireContext()` needs the provider's context; every widget-id lookup uses it
     * to query only this provider's widgets.
     */
    private val componentName: ComponentName by lazy {
        ComponentName(requireContext(), NewsReporterProvider::class.java)
    }

    // Serializes listener registration across callers
    private val mutex: Mutex by lazy {
        Mutex()
    }

    /**
     * Main-looper handler that `call` uses to post `showErrorMessage`, so its Toast and controller
     * work run on the main thread whatever thread `call` arrives on.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Keeps `wifiConnected` and `networkConnected` in step with the system for the wifi and
     * cellular request built in `registerNetworkCallback`.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val isWifiConnected = NewsUtil.hasWifiNetwork(connectivityManager)
            val networkConnected = NewsUtil.hasAnyNetwork(connectivityManager)
            CardLabLogger.debugTagged(
                TAG, "Network changed, networkConnected: $networkConnected " +
                        "isWifiConnected: $isWifiConnected "
            )
            // Only a false-to-true change is written here; `wifiConnected` goes back to false only
            // in `onLost`.
            if (isWifiConnected && !wifiConnected) {
                wifiConnected = true
            }
            // Acts only when connectivity actually changed; on regaining a network it clears the
            // repository's fetching flag, which both error-toast checks require to be false.
            if (this@NewsReporterProvider.networkConnected != networkConnected) {
                this@NewsReporterProvider.networkConnected = networkConnected
                if (this@NewsReporterProvider.networkConnected) {
                    getMainScope().launch {
                        PodcastRepository.setFetchingServerData(false)
                    }
                }
            }
        }

        // Clears both flags on any lost network, even if another network is still up.
        override fun onLost(network: Network) {
            CardLabLogger.debugTagged(TAG, "Network changed, onLost")
            wifiConnected = false
            networkConnected = false
        }
    }

    /**
     * Null means no callback is registered; `registerNetworkCallback` uses it as its once-only
     * guard and `releaseResources` resets it so the next setup registers again.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var wifiConnected = false
    private var networkConnected = false
    private lateinit var skipDialogHelper: SkipDialogHelper
    private lateinit var newsMediaController: NewsMediaController
    private var keepPlayService = false

    /**
     * Seeds both flags from the current connection before registering, because the callback only
     * reports later changes.
     */
    private fun registerNetworkCallback() {
        if (connectivityManager == null) {
            connectivityManager =
                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            wifiConnected = NewsUtil.hasWifiNetwork(connectivityManager)
            networkConnected = NewsUtil.hasAnyNetwork(connectivityManager)
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            connectivityManager?.registerNetworkCallback(
                networkRequest,
                networkCallback
            )
        }
    }

    /**
     * Launches on the main scope and holds the mutex for the whole setup, so concurrent callers
     * cannot both see `listenerAdded` false; `from` only labels log lines.
     */
    private fun addListener(from: String) {
        getMainScope().launch {
            mutex.withLock {
                if (listenerAdded) {
                    CardLabLogger.debugTagged(
                        TAG, "Listener already added, from: $from"
                    )
                    return@withLock
                }
                // Suspends until the refresh-or-cache load finishes on IO, so the controller init
                // in `collectPodcastChanges` reads the podcast list after loading.
                updateInBackground()
                registerNetworkCallback()
                AppNewsUtil.scheduleRandomAlarm(requireContext())
                newsMediaController.setCallback(this@NewsReporterProvider)
                collectPodcastChanges(from)
                // Marked only after every setup step has run.
                listenerAdded = true
                CardLabLogger.infoTagged(TAG, "Listener added, from: $from")
            }
        }
    }

    /**
     * Run for a play-podcast pending-intent request. It toasts the error only with an error type
     * set, no fetch running and state DEFAULT. In every case it then inits the controller with the
     * current podcast list (flag true, unlike the false in `collectPodcastChanges`) and redraws
     * all widgets.
     */
    private fun showErrorMessage() {
        CardLabLogger.debugTagged(
            TAG, "call getErrorMessage: ${PodcastRepository.getErrorMessageType()} " +
                    "isFetchingServerData: ${PodcastRepository.isFetchingServerData()}, " +
                    "isSkipTriggered: ${skipDialogHelper.skipTriggered}"
        )
        if (PodcastRepository.getErrorMessageType() != null
            && !PodcastRepository.isFetchingServerData()
            && PodcastRepository.getNewsStateValue() == NewsState.DEFAULT.ordinal
        ) {
            PodcastRepository.getErrorMessageType()?.let { msg ->
                Toast.makeText(
                    requireContext(),
                    with(AppNewsUtil) { requireContext().getErrorMessage(msg) },
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        newsMediaController.ensureControllerInit(
            "call",
            true,
            PodcastRepository.podcastUpdatedFlow.value.podcast.toMutableList()
        )
        updateWidgets()
    }

    /**
     * Call method return categories bundle
     */
    private fun buildCategoriesBundle(context: Context): Bundle {
        // Reads categories from the database on the calling thread and returns their names as a
        // JSON array under "news_categories"; for example Sports and Tech give ["Sports","Tech"],
        // and no rows give "[]".
        val list: ArrayList<String> = arrayListOf()
        list.addAll(NewsDatabase.getInstance(context).podcastDao().getAllCategories().map { it.categoryName })
        val json = Gson().toJson(list)
        val bundle = Bundle()
        bundle.putString("news_categories", json)
        CardLabLogger.debugTagged(TAG, "Current categories: $json")
        return bundle
    }

    @Suppress("DEPRECATION")
    /**
     * Call method dispatcher helper.
     */
    private fun isPlayPodcastRequest(method: String?, extras: Bundle?): Boolean {
        // True only for `getPendingIntent` whose "intent" extra carries the play-podcast action;
        // missing extras or intent give false.
        if (method == "getPendingIntent") {
            val intent = extras?.getParcelable("intent", Intent::class.java)
            if (intent?.action == "com.taltato.hearthstone.action.PLAY_PODCAST") {
                return true
            }
        }
        return false
    }

    private fun updateWidgets() {
        // Computed once and shared by every widget in the loop; with no widget ids or no container
        // nothing is pushed.
        val needStartService = newsMediaController.shouldStartService()
        CardLabLogger.debugTagged(TAG, "Update widgets action needStartService: $needStartService")
        container?.getWidgetIds(componentName)?.forEach {
            val info = NewsWidgetHelper.buildInfo(requireContext())
            NewsWidgetHelper.fill(info, requireContext(), needStartService)
            container?.pushAppWidgetUpdate(it, info.json)
        }
    }

    /**
     * Lets other classes in the module reach the controller; throws if `onCreate` never assigned
     * it.
     */
    internal fun getNewsMediaControllerFor() = newsMediaController

    /**
     * Renders an explicitly given state instead of the repository's. The podcast default is read
     * at each call. A widget with no stored bundle still gets a push, but of the plain built info
     * without the state fill.
     */
    internal fun updateWidgetsFor(
        tempNewsState: Int,
        podcast: NewsPodcast? = PodcastRepository.getCurrentPodcast()
    ) {
        container?.getWidgetIds(componentName)?.forEach {
            val info = NewsWidgetHelper.buildInfo(requireContext())
            val widgetBundle = container?.getWidgetBundle(it)
            if (widgetBundle != null) {
                NewsWidgetHelper.fillState(info, requireContext(), widgetBundle, tempNewsState, podcast)
            }
            container?.pushAppWidgetUpdate(it, info.json)
        }
    }

    /**
     * Call method handler.
     */
    private fun refreshNews(context: Context, keepPlayServiceAlive: Boolean) {
        if (keepPlayServiceAlive) {
            keepPlayService = true
            addListener("refreshNews")
            getMainScope().launch {
                NewsUtil.refreshPodcasts(context)
            }
        } else {
            // Release resources if no widget exist even if it playing or pause!
            if (keepPlayService) {
                CardLabLogger.debugTagged(TAG, "Release resources if no widget exist even if it playing or pause!")
                // Must be cleared first, because `releaseResources` returns at once while
                // `keepPlayService` is true.
                keepPlayService = false
                releaseResources()
            }
        }
    }

    /**
     * Does nothing while playback is kept or any widget task is pending. Otherwise it undoes
     * `addListener`: cancel the alarm, allow setup again, clear the fetching flag, unregister and
     * forget the network manager, drop the playback callback and stop both collectors.
     */
    private fun releaseResources() {
        CardLabLogger.logTagged(
            TAG, "Widget onWidgetDelete " +
                    "isWidgetsExisted: ${PodcastRepository.hasPendingTasks()} " +
                    "keepPlayServiceForOtherCaller: $keepPlayService"
        )
        if (keepPlayService || PodcastRepository.hasPendingTasks()) return
        AppNewsUtil.cancelRandomAlarm(requireContext())
        listenerAdded = false
        PodcastRepository.setFetchingServerData(false)
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        connectivityManager = null
        newsMediaController.clearCallback()
        podcastJob?.cancel()
        refreshJob?.cancel()
        // Widgets are redrawn before temporary data is cleared, in that order within one
        // coroutine.
        getMainScope().launch {
            withContext(Dispatchers.Main) {
                updateWidgets()
            }
            PodcastRepository.clearTempData(context = requireContext(), true)
        }
    }

    /**
     * Returns without loading when the provider has no context.
     */
    private suspend fun updateInBackground() {
        val context = context ?: return
        withContext(Dispatchers.IO) {
            refreshPodcastsOrLoadCache(context)
        }
    }

    private fun collectPodcastChanges(from: String) {
        // With zero widgets for this component, pending tasks are cleared on a background
        // coroutine before collectors start.
        if (container?.getWidgetIds(componentName)?.isEmpty() == true) handlerClearPending()

        newsMediaController.ensureControllerInit(
            from,
            false,
            PodcastRepository.podcastUpdatedFlow.value.podcast.toMutableList()
        )
        podcastJob?.cancel()
        podcastJob = getMainScope().launch {
            // Debounce keeps only the last of a burst: three emissions within 300 ms are handled
            // once, 500 ms after the last; `collectLatest` cancels a handler still running when a
            // newer value arrives.
            PodcastRepository.podcastUpdatedFlow.debounce(500L).collectLatest { param ->
                onPodcastUpdated(param)
                // With no podcast (a failed fetch), nothing announces a state: the card shows the stored one.
                if (param.podcast.isEmpty()) updateWidgetsFor(PodcastRepository.getNewsStateValue())
            }
        }
        refreshJob?.cancel()
        refreshJob = getMainScope().launch {
            // The date is fixed when this collector starts, and every emission, true or false,
            // triggers a full redraw.
            PodcastRepository.getPodcastRefreshFlagFlow(requireContext(), NewsUtil.todayDate()).debounce(200L).collectLatest {
                updateWidgets()
            }
        }
        CardLabLogger.debugTagged(TAG, "Collect podcasts change from: $from")
    }

    /**
     * Clears pending tasks in the background only when a context exists; callers do not wait for
     * it.
     */
    fun handlerClearPending() {
        context?.let {
            getDefaultScope().launch {
                PodcastRepository.clearPendingTasks()
            }
        }
    }

    /**
     * Call method handler.
     */
    private fun updateConfigCategories(context: Context, newCategoriesStr: String) {
        getDefaultScope().launch {
            transferCategoriesCoroutine(newCategoriesStr, context)
        }
    }

    /**
     * A click shows the same error toast as `showErrorMessage`. In UNREAD it records daily
     * activity. READY, DEFAULT or a triggered skip stop here. Any other state toggles the player.
     */
    override fun onViewClick(
        widgetId: Int,
        viewId: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        val isPlaying = newsMediaController.controller?.isPlaying
        CardLabLogger.debugTagged(
            TAG,
            "onActionClick isPlaying: $isPlaying state: ${PodcastRepository.getNewsStateValue()}, " +
                    "controller: ${newsMediaController.controller}"
        )

        CardLabLogger.debugTagged(
            TAG, "onActionClick getErrorMessage: " +
                    "${PodcastRepository.getErrorMessageType()} " +
                    "isFetchingServerData: ${PodcastRepository.isFetchingServerData()}, " +
                    "isSkipTriggered: ${skipDialogHelper.skipTriggered}"
        )
        if (PodcastRepository.getErrorMessageType() != null && !PodcastRepository.isFetchingServerData() &&
            PodcastRepository.getNewsStateValue() == NewsState.DEFAULT.ordinal
        ) {
            PodcastRepository.getErrorMessageType()?.let { msg ->

                Toast.makeText(
                    requireContext(),
                    with(AppNewsUtil) { requireContext().getErrorMessage(msg) },
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Tracking fires before the state gate, and UNREAD is not in that gate, so a click in
        // UNREAD both tracks and toggles playback.
        if (PodcastRepository.getNewsStateValue() == NewsState.UNREAD.ordinal) {
            getDefaultScope().launch {
                WidgetEventTracker.trackDailyActive(requireContext(), "is_active")
            }
        }
        if (PodcastRepository.getNewsStateValue() == NewsState.READY.ordinal
            || PodcastRepository.getNewsStateValue() == NewsState.DEFAULT.ordinal
            || skipDialogHelper.skipTriggered
        ) {
            CardLabLogger.debugTagged(
                TAG,
                "onActionClick on state ${PodcastRepository.getNewsStateValue()}, return"
            )
            return
        }
        // Without a controller the click changes nothing.
        val player = newsMediaController.controller ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    /**
     * The three named methods return their own result (null or the categories bundle) and never
     * reach `super.call`. Any other method falls through to it, after posting the error check for
     * play-podcast requests.
     */
    override fun call(method: String, widgetId: String?, extras: Bundle?): Bundle? {
        when (method) {
            "updateNewsCategories" -> {
                val context = context ?: return null
                // A missing categories string returns null before any listener setup.
                val categoriesJson = extras?.getString("news_categories") ?: return null
                addListener("updateNewsCategories")
                updateConfigCategories(context, categoriesJson)
                return null
            }

            "refreshNews" -> {
                val context = context ?: return null
                // Missing extras count as false, which takes the release path in `refreshNews`.
                val keepPlayServiceAlive = extras?.getBoolean("keep_play_service_alive", false) ?: false
                CardLabLogger.debugTagged(TAG, "Call refresh news from: $callingPackage keepPlayServiceAlive: $keepPlayServiceAlive")
                refreshNews(context, keepPlayServiceAlive)
                return null
            }

            "queryNewsCategories" -> {
                val context = context ?: return null
                return buildCategoriesBundle(context)
            }

            else -> {
                if (isPlayPodcastRequest(method, extras)) {
                    handler.post {
                        showErrorMessage()
                    }
                }
            }
        }
        return super.call(method, widgetId, extras)
    }

    override fun onMediaItemChanged(newsState: Int?, podcast: NewsPodcast?) {
        getMainScope().launch {
            // A null state becomes 0, the first `NewsState` ordinal.
            updateWidgetsFor(newsState ?: 0, podcast)
        }
    }

    override fun onBuffering() {
        updateWidgets()
    }

    /**
     * In READY, shows UNREAD the first time a podcast date is seen and marks that date refreshed.
     * The next animation for the same date then shows PAUSING, as does a missing podcast or date.
     */
    override fun onCustomCallback(
        widgetId: Int,
        method: String,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        super.onCustomCallback(widgetId, method, resultInfo, hostApiLevel)
        when (method) {
            "animationListener" -> {
                val jsonObject = resultInfo?.getJsonObject()
                CardLabLogger.debugTagged(
                    TAG,
                    "onCustom receive METHOD_ANIMATION_LISTENER $jsonObject, state: ${PodcastRepository.getNewsStateValue()}"
                )
                if (PodcastRepository.getNewsStateValue() == NewsState.READY.ordinal) {
                    getMainScope().launch {
                        val podcast = PodcastRepository.getCurrentPodcast()
                        if (podcast == null) {
                            updateWidgetsFor(NewsState.PAUSING.ordinal)
                            return@launch
                        }
                        val podcastDate = podcast.date ?: run {
                            updateWidgetsFor(NewsState.PAUSING.ordinal)
                            return@launch
                        }
                        // Takes the flag's current value once; null is treated as not refreshed.
                        val refreshed = PodcastRepository.getPodcastRefreshFlagFlow(
                            context = requireContext(),
                            date = podcastDate
                        ).first()
                        if (refreshed == true) {
                            updateWidgetsFor(NewsState.PAUSING.ordinal)
                        } else {
                            updateWidgetsFor(NewsState.UNREAD.ordinal)
                            PodcastRepository.updatePodcastRefreshFlag(
                                context = requireContext(),
                                date = podcastDate,
                                isRefreshed = true
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewResumed(widgetId, hostApiLevel)
        // A stopped player while the state still says PLAYING is redrawn as PAUSING.
        val player = newsMediaController.controller
        if (player != null && !player.isPlaying) {
            if (PodcastRepository.getNewsStateValue() == NewsState.PLAYING.ordinal) {
                updateWidgetsFor(NewsState.PAUSING.ordinal)
                CardLabLogger.debugTagged(TAG," isPlaying:$${player.isPlaying}, NewsRepository.tempCurrentState:${PodcastRepository.getNewsStateValue()}")
            }
        }
        if (PodcastRepository.getNewsStateValue() == NewsState.READY.ordinal) {
            CardLabLogger.debugTagged(TAG, "onHostViewResumed, requesting data on ready animation statem return...")
            return
        }
        // On IO, a news request starts only when the refresh time has passed and today is not
        // marked refreshed; a null refreshed value does not block it.
        getMainScope().launch(Dispatchers.IO) {
            val list = PodcastRepository.loadCategories(requireContext())
            val checkUpdateTime = AppNewsUtil.isAfterRefreshTime()
            val isTodayRefreshed = NewsUtil.todayRefreshed(requireContext())
            val tempCurrentState = PodcastRepository.getNewsStateValue()
            CardLabLogger.debugTagged(
                TAG,
                "checkUpdateTime: $checkUpdateTime; isTodayRefreshed: $isTodayRefreshed tempCurrentState: $tempCurrentState"
            )
            if (!AppNewsUtil.isAfterRefreshTime()) return@launch

            val todayRefreshed = NewsUtil.todayRefreshed(requireContext())
            if (todayRefreshed == true) return@launch

            CardLabLogger.debugTagged(TAG, "onHostViewResumed, startRequestGetNewsTask...")
            PodcastRepository.startRequestGetNewsTask(
                context = requireContext(),
                isForceRefresh = false,
                isTriggeredByUser = false,
                targetCategories = list
            )
        }
    }

    override fun onHostViewStopped(widgetId: Int, hostApiLevel: Int) {
        super.onHostViewStopped(widgetId, hostApiLevel)
    }

    override fun onWidgetDelete(widgetId: Int) {
        CardLabLogger.logTagged(TAG, "Widget onWidgetDelete: $widgetId")
        // The deleted widget's task is removed first. With no widgets left, all tasks are cleared
        // so `releaseResources` is not blocked by stale tasks.
        PodcastRepository.removePendingTask(widgetId)
        if (container?.getWidgetIds(componentName)?.isEmpty() == true) {
            PodcastRepository.clearPendingTasks()
        }
        releaseResources()
    }

    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        // Checked before this widget's task is added, so only the first widget while none is
        // pending triggers setup.
        if (!PodcastRepository.hasPendingTasks()) {
            addListener("onWidgetRequestUpdate")
        }
        AppNewsUtil.queryAllWidgetIds(requireContext())
        PodcastRepository.addPendingTask(widgetId)
        // Read synchronously before the coroutine and passed to the partial rebuild, which uses
        // the repository state at launch time.
        val needStartService = newsMediaController.shouldStartService()
        getMainScope().launch {
            val widgetState = PodcastRepository.getNewsStateValue()
            val buildInfo = NewsWidgetHelper.buildInfoFor(requireContext(), widgetId, options, widgetState, needStartService = needStartService)
            container?.partUpdateAppWidget(widgetId, buildInfo.json)
        }
    }

    /**
     * Rebuilds only the resized widget with the current state; pending tasks and listener setup
     * are left as they are.
     */
    override fun onWidgetSizeChanged(
        widgetId: Int,
        options: Bundle?,
        hostApiLevel: Int
    ) {
        val needStartService = newsMediaController.shouldStartService()
        CardLabLogger.logTagged(
            TAG,
            "Widget onWidgetSizeChange: $widgetId needStartService: $needStartService"
        )
        getMainScope().launch {
            val widgetState = PodcastRepository.getNewsStateValue()
            val buildInfo = NewsWidgetHelper.buildInfoFor(
                requireContext(),
                widgetId,
                options,
                widgetState,
                needStartService = needStartService
            )
            container?.partUpdateAppWidget(widgetId, buildInfo.json)
        }
    }

    override fun onCreate(): Boolean {
        val created = super.onCreate()
        context?.let {
            // Both singletons come from the application context; without a context they stay
            // unassigned.
            skipDialogHelper = SkipDialogHelper.getInstance(it.applicationContext)
            newsMediaController = NewsMediaController.getInstance(it.applicationContext)
        }
        // Widgets that already exist are re-registered as pending tasks before setup, and the
        // podcast cache is read on IO.
        if (container?.getWidgetIds(componentName)?.isNotEmpty() == true) {
            container?.getWidgetIds(componentName)?.forEach {
                PodcastRepository.addPendingTask(it)
            }
            addListener("onCreate")
            getMainScope().launch(Dispatchers.IO) {
                PodcastRepository.getCachePodcasts(requireContext())
            }
        }
        return created
    }
}
