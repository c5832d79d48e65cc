package app.pedometer2

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.SparseArray
import androidx.core.util.forEach
import app.cardbind.CardWidgetManager
import app.pedometer.PedometerInfoRepository
import app.pedometer.share.ShareCardInfoFactory
import app.pedometer.share.ShareStateHelper
import app.pedometer.tracking.ActivityPermissionHelper
import app.shell.PedometerWidgetManager
import app.steps.PedometerTargetListener
import app.steps.StepManager
import com.google.gson.Gson
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.bean.MonthStepsData
import com.taltato.hearthstone.pedometer.bean.PedometerStepsInfo
import com.taltato.hearthstone.pedometer.db.PedometerDatabase
import com.taltato.hearthstone.pedometer.db.PedometerInfo
import com.taltato.hearthstone.pedometer.db.StepTimestampInfo
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pedometer.steps.StepSync
import pedometer.widget.ShareInfoUpdateManager

/**
 * PedometerCenter
 *
 * Receives step data, calculates today's step count and pushes the resulting
 * page state and step data to the pedometer widgets.
 */
object PedometerCenter {

    /**
     * Gate checked only by refreshOnDataChange. pauseStepListening clears it, while
     * onHostViewResumed, refreshOnStartCompleteJob and maybePushRefresh set it again, so the push
     * and completion checks stay off between a pause and the next resume.
     */
    private var allowRefresh = true
    private const val TAG = "PedometerCenter"
    /**
     * addObserver skips a listener that is already present, so one listener is notified once per
     * event.
     */
    private val observers = Collections.synchronizedList<PedometerTargetListener>(ArrayList<PedometerTargetListener>())
    /**
     * A single-thread executor, so coroutines launched on scope run on one thread, and the mutable
     * fields below are never touched by two of them at the same moment.
     */
    private val dispatcher  = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * In milliseconds: 60 * 60 * 1000 = 3,600,000, one hour. maybePushRefresh uses it both as the
     * minimum gap between pushes and, divided by 60 and 1000, as a 60-minute boot-minute window.
     */
    var refreshInterval = 60 * 60 * 1000
    // Sensor step count used as today's baseline
    private var startSteps = 0
    // Sensor step count
    private var currentSensorSteps = 0
    // Accumulated step count
    var accumulatedSteps = 0

    // Scope running on a single-thread dispatcher
    val scope = CoroutineScope(Job() + dispatcher)
    /**
     * Despite the name, this holds the formatted date of the last completed refresh.
     * onOneMinuteTime and onStepChange compare it with today to detect a new day and choose a full
     * refresh. It starts empty until a refresh stores a date.
     */
    private var lastRefreshType: String = ""
    private val gson = Gson()

    /**
     * Runs on first access to the object. Recording the current elapsed time as the last push time
     * makes maybePushRefresh wait a full refreshInterval before its first push, and the step
     * window starts with no rows.
     */
    init {
        scope.launch {
            deleteStepsBefore(SystemClock.elapsedRealtime())
        }
    }

    /**
     * The time is only stored as the last push time. deleteAll removes every step timestamp row,
     * whatever its boot minute.
     */
    private suspend fun deleteStepsBefore(time: Long) {
        // record the time as last push time and clear the stored step timestamps
        val context = HearthStoneApplication.getAppContext()
        WidgetSyncState.saveLastPushTime(context, time)
        val db = PedometerDatabase.getDatabase(HearthStoneApplication.getAppContext())
        db.stepTimestampDao().deleteAll()
    }

    /**
     * Read by isAnyWidgetVisible: an empty array counts as visible, otherwise at least one true
     * entry is needed.
     */
    val widgetVisibility: SparseArray<Boolean> = SparseArray<Boolean>()

    /** Per widget: whether the shared card shows its share page (absent means it does). */
    val sharePageStates: MutableMap<Int, Boolean> = java.util.concurrent.ConcurrentHashMap()

    /**
     * The four wrappers only forward. updateWidgetContent ignores its arguments and refreshes
     * every widget with action 2.
     */
    fun startRefresh(context: Context, widgetId: Int) = onHostViewResumed(context, widgetId)

    fun stopRefresh() = pauseStepListening()

    fun updateStepsRecordState(state: Int) = onStatePlayed(state)

    fun updateWidgetContent(context: Context, widgetId: Int, displaySize: Int) = refreshAllWidgets()

    /**
     * Logs every entry, then answers true when there is no visibility information at all, so
     * refreshes are not blocked before any widget reports.
     */
    private fun isAnyWidgetVisible(): Boolean {
        widgetVisibility.forEach { key, value ->
            CardLabLogger.debugTagged(TAG, "isExistWidgetVisible key $key, value $value")
        }
        if(widgetVisibility.size() == 0) return true
        return widgetVisibility.indexOfValue(true) >= 0
    }

    /**
     * These two types are the ones deduplicated by request id in refreshWidgets and the only ones
     * that store a new current request id.
     */
    private fun isTodayRefresh(type: String): Boolean  {
        return type == "refresh_today_and_calendar" || type == "refresh_today"
    }

    /**
     * Stops early when there is no today record, completion was already played (onStatePlayed(1)
     * sets that), or permission is missing. Otherwise it re-enables refreshes and forces page
     * state 2, even if no widget is visible.
     */
    private suspend fun refreshOnStartCompleteJob(widget: IRemoteServiceCallback?) {
        // Target reached: show the completion state if it has not been played yet
        val todayRecord = DataManager.getTodayRecord() ?: return
        if (todayRecord.playComplete) return
        val context = HearthStoneApplication.getAppContext()
        if (!ActivityPermissionHelper.hasActivityPermission(context)) return
        allowRefresh = true
        refreshWidgets(
            "refresh_start_complete",
            true,
            widget
        )
    }


    /**
     * Chooses between the completion and push paths. With 8000 steps and an 8000 target it goes to
     * refreshOnStartCompleteJob; with 5000 of 8000 it goes to maybePushRefresh. Without a today
     * record nothing happens.
     */
    private suspend fun refreshOnDataChange(widget: IRemoteServiceCallback? = null) {
        if (!allowRefresh) return
        if (!ActivityPermissionHelper.hasActivityPermission(HearthStoneApplication.getAppContext())) return
        val todayRecord = DataManager.getTodayRecord()
        if (todayRecord != null) {
            if (todayRecord.steps >= todayRecord.target) {
                // Target reached
                refreshOnStartCompleteJob(widget)
            } else {
                maybePushRefresh(widget)
            }
        }
    }

    /**
     * Pushes only from 12:00 up to 20:59 local time, and only if at least refreshInterval has
     * passed on the elapsedRealtime clock since the saved last push time. This method does not
     * save that time; onStatePlayed(2) and the init block do.
     */
    private suspend fun maybePushRefresh(widget: IRemoteServiceCallback?) {
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        if (hour < 12 || hour >= 21) return
        // check the last push time, it must be at least refreshInterval ago
        val context = HearthStoneApplication.getAppContext()
        val lastPushTime = WidgetSyncState.getLastPushTime(context)
        if (SystemClock.elapsedRealtime() - lastPushTime < refreshInterval) return
        // With the current boot minute at 500 and the one-hour interval, the queried range is 440
        // to 500. These rows come from saveStepTimestamp.
        var endBootMinute = ActivityPermissionHelper.getCurrentBootMinute()
        val db = PedometerDatabase.getDatabase(HearthStoneApplication.getAppContext())
        val windowRecords = db.stepTimestampDao().findByBootMinuteRange(
            endBootMinute - refreshInterval / 60 / 1000,
            endBootMinute
        )

        // Push when nothing was stored in the window, or the sensor grew by fewer than 20 steps
        // since windowRecords[0], e.g. 5010 - 4995 = 15.
        if(windowRecords.isNullOrEmpty() || currentSensorSteps - windowRecords[0].steps < 20){
            allowRefresh = true
            refreshWidgets("refresh_start_push", true, widget)
        }
    }

    /**
     * Action codes by caller: 1 refreshWidget, 2 refreshAllWidgets, 3 onHostViewResumed, 4
     * onOneMinuteTime on a new day, 5 onStepChange, 6 onWidgetDataChanged. Today's record is
     * refreshed first, so the bundles built afterwards read current data.
     */
    private suspend fun refreshDisplay(
        action: Int,
        widget: IRemoteServiceCallback? = null
    ) {
        CardLabLogger.debugTagged(TAG, "refreshDisplay eventState $action")
        // 1. Refresh today's data
        DataManager.refreshTodaySteps(HearthStoneApplication.getAppContext())
        // 2. Update widget
        refreshWithPermissionCheck(HearthStoneApplication.getAppContext(), action, widget)
    }

    private suspend fun refreshWithPermissionCheck(
        context: Context,
        action: Int,
        widget: IRemoteServiceCallback?,
    ) {
        // Only actions 1 and 6 force their refreshes past the visibility and unchanged-data
        // filters in refreshWidgets.
        val force = action == 1 || action == 6
        // Check if activity permission is granted
        if (!ActivityPermissionHelper.hasActivityPermission(context)) {
            // Permission not granted
            refreshWidgets("refresh_show_permission", force, widget)
            // Returning here leaves lastRefreshType unchanged, so the next minute tick or step
            // change still sees a new day and tries the full refresh again.
            return
        }
        val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())

        // Resets the baseline so calculateTodaySteps counts sensor steps from this reading. With
        // the sensor at 12000, startSteps becomes 12000; a later reading of 12150 with
        // accumulatedSteps 3000 gives 3150.
        startSteps = currentSensorSteps

        // renew step calendar and refresh today
        refreshWidgets("refresh_today_and_calendar", force, widget)
        // check target state for push / complete refresh
        refreshOnDataChange(widget)

        // Force-refresh the walking percentage
        maybeUpdateWalkingPercent(widget)
        //Sync the status of the today's date
        lastRefreshType = today
    }

    /**
     * Always forced, so page state 5 is sent even when no widget reports as visible.
     */
    private suspend fun maybeUpdateWalkingPercent(
        widget: IRemoteServiceCallback? = null,
    ) {
        CardLabLogger.debugTagged("PedometerCenter", "sendData maybeUpdateWalkingPercent")
        refreshWidgets(
            "refresh_walking",
            force = true,
            widget,
        )
    }

    /**
     * Writes the recalculated steps and the saved target to the database and to DataManager's
     * cache. If today's cached record is now below target but marked as played, the flag is
     * cleared in both places. For example, raising the target from 8000 to 9000 at 8500 steps lets
     * the completion page show again once 9000 is reached.
     */
    private suspend fun updateTodayRecord(today:String) {
        val context = HearthStoneApplication.getAppContext()
        val currentSteps = calculateTodaySteps()
        val target = WidgetSyncState.getLastTarget(context)
        val db = PedometerDatabase.getDatabase(HearthStoneApplication.getAppContext())
        //update today's steps and target
        db.pedometerDao().updateDaySteps(today, currentSteps, target)
        DataManager.updateTodaySteps(currentSteps, target)
        //complete becomes false when steps are less than target
        DataManager.getRecordList()?.takeIf { it.isNotEmpty() }?.lastOrNull { it.formatDate == today }?.let {
            if (it.steps < it.target && it.playComplete) {
                PedometerDatabase.getDatabase(HearthStoneApplication.getAppContext()).pedometerDao()
                    .updatePlayComplete(today, false)
                it.playComplete = false
            }
        }
    }

    fun adjustStepGoal(increase: Boolean) {
        scope.launch {
            val context = HearthStoneApplication.getAppContext()
            var target = WidgetSyncState.getLastTarget(context)
            // Steps by 1000 and then clamps to 3000..30000. 30000 increased gives 31000, clamped
            // to 30000; 3500 decreased gives 2500, raised to 3000.
            if(increase) target+=1000 else target-=1000
            target = target.coerceAtLeast(3000).coerceAtMost(30000)
            WidgetSyncState.saveLastTarget(HearthStoneApplication.getAppContext(), target)
            val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())
            // Re-stores today's record so it carries the new target before observers hear of it.
            updateTodayRecord(today)

            withContext(Dispatchers.Main) {
                notifyObservers("event_target_changed",target)
            }
        }
    }

    fun addObserver(listener: PedometerTargetListener) {
        if (!observers.contains(listener)) {
            observers.add(listener)
        }
    }

    fun removeObserver(listener: PedometerTargetListener) {
        observers.remove(listener)
    }

    /**
     * Only "event_target_changed" reaches listeners; any other event is ignored.
     */
    private fun notifyObservers(event:String, target:Int) {
        for (it in observers) {
            if(event == "event_target_changed") {
                it.onTargetChanged(target)
            }
        }
    }

    /**
     * Sends the saved target through onTargetChanged on the main thread, not a step count.
     */
    fun reportCurrentStepCount() {
        scope.launch {
            val context = HearthStoneApplication.getAppContext()
            val target = WidgetSyncState.getLastTarget(context)
            withContext(Dispatchers.Main) {
                notifyObservers("event_target_changed",target)
            }
        }
    }

    /**
     * State 2 records the current time as last push time,
     * state 1 marks today's completion as played.
     */
    fun onStatePlayed(state: Int) {
        scope.launch {
            // Saving elapsedRealtime restarts the refreshInterval wait in maybePushRefresh. States
            // other than 1 and 2 do nothing.
            if (state == 2) {
                WidgetSyncState.saveLastPushTime(HearthStoneApplication.getAppContext(), SystemClock.elapsedRealtime())
            } else if (state == 1) {
                val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())
                PedometerDatabase.getDatabase(HearthStoneApplication.getAppContext()).pedometerDao()
                    .updatePlayComplete(today, true)
                // Updating the cached record as well lets refreshOnStartCompleteJob see the played
                // flag without reloading from the database.
                DataManager.getRecordList()?.takeIf { it.isNotEmpty() }?.lastOrNull { it.formatDate == today }
                    ?.playComplete = true
            }
        }
    }

    fun onWidgetDataChanged(context: Context, widgetId: Int, type: Int) {
        scope.launch {
            // For isBrareFen widgets with stored info, only the share card is rebuilt and the step
            // refresh below is skipped.
            val isBrareFen = ShareInfoUpdateManager.isBrareFen(context, widgetId)
            if (isBrareFen && PedometerInfoRepository.hasPedometerInfo(context, widgetId)) {
                PedometerInfoRepository.updateStickers(context, widgetId, emptyList())
                ShareCardInfoFactory.initBrareFen(
                    context,
                    widgetId,
                    null,
                    "onDataChange",
                    -1,
                    ShareStateHelper.isShareEnabled(context, widgetId),
                    PedometerInfoRepository.getShareInfo(context, widgetId)?.widgetInfo
                )
                return@launch
            }
            // A widget is registered only while the service runs; the refresh below needs it
            // registered, whether now or earlier.
            if (WidgetRefresher.isServiceRunning()) {
                WidgetRefresher.registerWidget(widgetId)
            }
            if (WidgetRefresher.isWidgetRegistered(widgetId)) {
                val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())
                // Action 6 forces the refresh. Storing today's date afterwards keeps the next
                // minute tick from repeating the full refresh.
                refreshDisplay(6)
                lastRefreshType = today
                StepSync.syncSteps(context)
            }
            // Reached for isBrareFen widgets only when no stored pedometer info existed in the
            // first check.
            if (!isBrareFen) return@launch
            PedometerInfoRepository.updateStickers(context, widgetId, emptyList())
            PedometerWidgetManager.updateWidget(
                context,
                widgetId,
                CardWidgetManager.getInstance(context).getWidgetOptions(widgetId),
                PedometerWidgetManager.isSupportPlugin(type),
                ShareStateHelper.isShareEnabled(context, widgetId),
                0
            )
            ShareInfoUpdateManager.checkPeerWidgetUpdate(context, widgetId)
        }
    }

    /**
     * Today's steps are currentSensorSteps minus startSteps plus accumulatedSteps, e.g. 10500 -
     * 10000 + 2000 = 2500. A sensor value below the baseline moves the baseline down so the sensor
     * part becomes 0, and a negative accumulated count is reset to 0. A nonzero sensor with a zero
     * baseline is only logged, so the whole sensor value is counted.
     */
    private fun calculateTodaySteps(): Int {
        if (currentSensorSteps != 0 && startSteps == 0) {
            CardLabLogger.infoTagged(TAG, "calculate today steps error! check currentSensorSteps $currentSensorSteps, startSteps $startSteps, accumulatedSteps $accumulatedSteps")
        }
        if (startSteps > currentSensorSteps) {
            CardLabLogger.infoTagged(TAG, "calculate today steps error! startSteps > currentSensorSteps, check startSteps $startSteps, currentSensorSteps $currentSensorSteps, accumulatedSteps $accumulatedSteps")
            startSteps = currentSensorSteps
        }
        if( accumulatedSteps<0){
            CardLabLogger.infoTagged(TAG,"calculate today steps error! accumulatedSteps < 0, check startSteps $startSteps, currentSensorSteps $currentSensorSteps, accumulatedSteps $accumulatedSteps")
            accumulatedSteps = 0;
        }
        // todaySteps：Step count for today
        return currentSensorSteps-startSteps+accumulatedSteps
    }

    /**
     * Keeps one row per boot minute: an existing row for this minute gets the latest sensor value,
     * and only when no row was updated is a new one inserted. These rows form the window read by
     * maybePushRefresh.
     */
    private fun saveStepTimestamp() {
        val bootMinute = ActivityPermissionHelper.getCurrentBootMinute()
        val context = HearthStoneApplication.getAppContext()
        val db = PedometerDatabase.getDatabase(context)
        val updatedRows = db.stepTimestampDao().updateSteps(bootMinute, currentSensorSteps)
        if (updatedRows == 0) {
            val stepTimestampInfo = StepTimestampInfo()
            stepTimestampInfo.steps = currentSensorSteps
            stepTimestampInfo.bootMinute = bootMinute
            db.stepTimestampDao().insert(stepTimestampInfo)
        }
    }

    private fun getMonthStepsJson():String {
        val stepCalendarList = DataManager.buildMonthList()
        return buildStepsJson(stepCalendarList)
    }

    /**
     * A list is accepted when it is non-empty and no longer than the current month's day count,
     * e.g. 30 in a 30-day month; a week list passes this check too. Anything else becomes a single
     * entry for today with steps -1 and target 0.
     */
    private fun buildStepsJson(stepCalendarList:ArrayList<PedometerInfo>):String{
        val today = LocalDate.now()
        val lastDay = today.with(TemporalAdjusters.lastDayOfMonth())
        val sizeActual = lastDay.dayOfMonth

        val listInfo:ArrayList<PedometerStepsInfo>
        if(stepCalendarList.isNotEmpty() && stepCalendarList.size <= sizeActual){
            listInfo = ArrayList<PedometerStepsInfo>(stepCalendarList.size)
            stepCalendarList.forEach {
                listInfo.add(PedometerStepsInfo(it.date, it.steps, it.target))
            }
        }else{
            CardLabLogger.infoTagged(TAG,"stepCalendarList is invalid, abnormal flow~")
            listInfo = ArrayList<PedometerStepsInfo>()
            listInfo.add(PedometerStepsInfo(ActivityPermissionHelper.getTodayDate(), -1, 0))
        }
        return gson.toJson(MonthStepsData(listInfo))
    }

    private fun getWeeklyStepsJson():String {
        val stepCalendarList = DataManager.getWeekStepsList()
        return buildStepsJson(stepCalendarList)
    }

    /**
     * Page states: push 1, complete 2, permission 3, walking and just-walking 5, today and
     * today-and-calendar 0. Any other type puts no page state.
     */
    private fun buildRefreshBundle(
        dataRefreshType: String
    ): Bundle {

        val bundle = Bundle()
        when(dataRefreshType){
            "refresh_start_push"->{
                bundle.putInt("key_page_state", 1)
            }
            "refresh_start_complete" ->{
                bundle.putInt("key_page_state", 2)
            }
            "refresh_show_permission" ->{
                bundle.putInt("key_page_state", 3)
            }
        }
        val dayInfo = DataManager.getTodayRecord()
        var todaySteps = 0
        var todayTarget = 0
        var todayPercent = 0
        if(dayInfo!=null) {
            todaySteps = dayInfo.steps
            todayTarget = dayInfo.target
        }
        // A zero target leaves the percent at 0 instead of dividing by zero. Integer division
        // truncates: 2500 * 100 / 8000 = 31.
        if(todayTarget>0){
            todayPercent = todaySteps * 100 / todayTarget
        }
        if(dataRefreshType == "refresh_walking") {
            bundle.putInt("key_page_state", 5)
        }
        if(dataRefreshType == "refresh_just_walking") {
            bundle.putInt("key_page_state", 5)
            bundle.putBoolean("key_just_walking",true)
        }
        bundle.putInt("steps", todaySteps)
        if(dataRefreshType == "refresh_today_and_calendar" ||
            dataRefreshType ==  "refresh_today") {
            bundle.putInt("key_page_state", 0)
        }
        bundle.putInt("today_percent", todayPercent)
        bundle.putInt("seven_day_average", DataManager.getAverageSteps())
        bundle.putInt("seven_day_percent",DataManager.getCompletionRate())

        // Only the calendar refresh carries the month and week JSON.
        if(dataRefreshType == "refresh_today_and_calendar") {
            val monthStepJsonData = getMonthStepsJson()
            val weekStepsJsonData = getWeeklyStepsJson()
            bundle.putString("month_steps_list", monthStepJsonData)
            bundle.putString("weekly_steps_list", weekStepsJsonData)
        }
        return bundle
    }

    /**
     * Returns false only when a filter drops the refresh; once sending is reached it returns true,
     * whatever sendDataToRemoteView reports. onStepChange relies on this result.
     */
    private suspend fun refreshWidgets(
        dataRefreshType: String, force: Boolean = false, widget: IRemoteServiceCallback? = null
    ):Boolean {
        // If it is a non-forced refresh and the last callback indicates that the widget is invisible, then filter out this refresh
        if (!force && !isAnyWidgetVisible()) {
            CardLabLogger.debugTagged(TAG, "If it is a non-forced refresh and the last callback indicates that the widget is invisible, then filter out this refresh")
            return false
        }
        // The id is the hash of the bundle's string form, so identical data gives the same id,
        // letting a repeated non-forced today refresh be skipped.
        val requestId = buildRefreshBundle(dataRefreshType).toString().hashCode()
        val isStoredConfigMatching =
            WidgetConfigManager.isStoredConfigMatching(HearthStoneApplication.getAppContext())
        val isCurrentRequest = RemoteViewUpdater.isCurrentRequest(requestId)
        val isTodayData = isTodayRefresh(dataRefreshType)
        // Refresh steps, but the data does not change. Filter this refresh.
        if (!force && isTodayData && isCurrentRequest && isStoredConfigMatching) {
            CardLabLogger.debugTagged(TAG, "Refresh steps, but the data does not change. Filter this refresh.")
            return false
        }
        val bundle = buildRefreshBundle(dataRefreshType)
        // The given callback is passed only when the stored config matches and the id equals the
        // last stored one; otherwise null is passed.
        val targetWidget = if (isStoredConfigMatching && isCurrentRequest) widget else null
        // 1. Send data to active widget
        val isSuccess = RemoteViewUpdater.sendDataToRemoteView(bundle, targetWidget)
        // 2. Handle configuration update status
        if (isSuccess) {
            CardLabLogger.debugTagged(TAG, "Update all widgets before updating their data and configuration.")
            WidgetConfigManager.saveConfig(HearthStoneApplication.getAppContext())
            if(isTodayData) RemoteViewUpdater.setCurrentRequestId(requestId)
        }
        return true
    }

    /**
     * Re-enables push and completion checks, then runs a non-forced refresh (action 3) and the
     * step checks, but only for registered widgets.
     */
    fun onHostViewResumed(context: Context, widgetId: Int) {
        allowRefresh = true
        if (WidgetRefresher.isServiceRunning()) {
            WidgetRefresher.registerWidget(widgetId)
        }
        if (WidgetRefresher.isWidgetRegistered(widgetId)) {
            StepManager.register(context.applicationContext)
            scope.launch {
                CardLabLogger.infoTagged(TAG, "onHostViewResumed widgetId $widgetId, stepCounter $accumulatedSteps, sensorStep $currentSensorSteps")
                refreshDisplay(3)
                StepSync.periodicStepCheck(context)
                StepSync.checkStepChange(context)
            }
        }
    }

    /**
     * Only refreshOnDataChange reads the flag, so sensor handling and the other refreshes keep
     * running.
     */
    fun pauseStepListening() {
        allowRefresh = false
    }

    fun onOneMinuteTime(widgetId: Int){
        if (WidgetRefresher.isServiceRunning()) {
            WidgetRefresher.registerWidget(widgetId)
        }
        if (WidgetRefresher.isWidgetRegistered(widgetId)) {
            CardLabLogger.infoTagged(TAG, "onOneMinuteTime widgetId $widgetId")
            scope.launch {
                val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())
                // On a new day the whole display and calendar are rebuilt; otherwise only the
                // target and push checks run.
                if (lastRefreshType != today) {
                    refreshDisplay(4)
                } else {
                    refreshOnDataChange()
                }
                lastRefreshType = today
            }
        }
    }

    fun refreshWidget(widget: IRemoteServiceCallback?) {
        scope.launch {
            refreshDisplay(1, widget)
        }
    }

    fun refreshAllWidgets() {
        scope.launch {
            refreshDisplay(2)
        }
    }

    /**
     * Step count change listener
     */
    fun onStepChange(sensorSteps: Int, force: Boolean) {
        // The new sensor value is stored before either branch, so the recalculation uses it.
        scope.launch {
            currentSensorSteps = sensorSteps
            val today = ActivityPermissionHelper.formatDate(ActivityPermissionHelper.getTodayDate())
            // A forced call or a new day takes the full path, which also resets the step baseline.
            if (force || today != lastRefreshType) {
                refreshDisplay(5)
                CardLabLogger.infoTagged(TAG, "onStepChange, start listening steps, or date has changed")
            } else {
                updateTodayRecord(today)
                val isRefreshed = refreshWidgets("refresh_today")
                //Every refresh must update the last step counter.
                saveStepTimestamp()
                //check target state for push / complete refresh
                refreshOnDataChange()
                // The today refresh was filtered, because no widget was visible or the data had
                // not changed, so the walking updates are skipped.
                if(!isRefreshed) {
                    lastRefreshType = today
                    return@launch
                }
                // Force-refresh the walking percentage
                maybeUpdateWalkingPercent()
                // Not forced, so it is dropped when no widget is visible.
                refreshWidgets("refresh_just_walking")
                //Sync the status of the today's date
                lastRefreshType = today
            }
        }
    }
}
