/*
 * Keeps each placed countdown widget's rendering in step with stored countdown data. When the
 * provider is created or the host asks for an update, it registers a receiver for date, time and
 * locale broadcasts and starts two collectors on the repository flows, and these push a full
 * widget update whenever the selected countdown or the countdown list changes. requestUpdate
 * builds and pushes the full card, consumes a per-widget animation flag and can schedule a
 * reminder alarm, while updateWidget pushes a partial update after a page swipe. Mutexes guard
 * collector setup and receiver registration so that overlapping callbacks do not start either one
 * twice.
 */
package com.taltato.hearthstone.countdown.provider

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.calendar.DateHelper
import app.countdown.util.CountdownUtil
import app.countdown.util.WidgetTracker
import app.device.ScrollStateProvider
import app.player.JsonResult
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.database.CountdownRepo
import countdown.widget.CountdownCardInfoBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import unnamed.AppDispatchers
import widget.settings.NtWidgetLog

class CountdownProvider : ScrollStateProvider() {
    // Emits each countdown after it has passed its create-date check
    class CheckedCountdownFlow(private val flow: Flow<CountdownData?>) : Flow<CountdownData?> {
        /**
         * Null items pass through as null without calling checkCreateDate, and each upstream value
         * maps to exactly one emission.
         */
        override suspend fun collect(collector: FlowCollector<CountdownData?>) {
            flow.collect { data ->
                collector.emit(data?.checkCreateDate())
            }
        }
    }

    private val tag = "CountdownProvider"
    private val collectMutex: Mutex by lazy { Mutex() }
    /**
     * Set to true once the collectors are launched and never reset here, so every later call to
     * initCountdownDataCollection returns early.
     */
    private var isCollecting: Boolean = false
    /**
     * The value -1 means no update has run yet, and onAttachWidget skips its day-change check in
     * that state.
     */
    private var lastUpdateTime: Long = -1L
    private var collectJob: Job? = null
    private var changeJob: Job? = null
    private val receiverMutex: Mutex by lazy { Mutex() }
    private var receiverRegistered: Boolean = false
    private val widgetComponent by lazy { ComponentName(requireContext(), CountdownProvider::class.java) }
    /**
     * Holds the configuration refresh that is in flight, and broadcasts that arrive while it is
     * active are dropped.
     */
    private var configJob: Job? = null

    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleConfigurationChange()
        }
    }

    override fun onCreate(): Boolean {
        val onCreate = super.onCreate()
        // super's result is returned at once, and the widget setup below finishes asynchronously
        // afterwards.
        getMainScope().launch {
            val ids = container?.getWidgetIds(widgetComponent)
            // With no placed widgets, neither the receiver nor the collectors are started.
            if (ids == null || ids.isEmpty()) {
                return@launch
            }
            getContext()?.let {
                // Clearing the flag for every widget means the first requestUpdate after startup
                // reports false for the animation key.
                for (id in ids) {
                    CountdownRepo.saveAnimationPlayedFlag(it, id, false)
                }
            }

            registerTimeReceiver(requireContext())
            // The collectors are launched before refreshCountdowns is called.
            initCountdownDataCollection("onCreate")
            CountdownRepo.refreshCountdowns(requireContext())
        }
        return onCreate
    }

    override fun onWidgetRequestUpdate(appWidgetID: Int, param: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.debug(tag, "onWidgetRequestUpdate")
            getMainScope().launch {
                val ids = container?.getWidgetIds(widgetComponent)
                // With no placed widgets, the requested widget is still rendered, but no
                // collectors or receiver are set up.
                if (ids == null || ids.isEmpty()) {
                    requestUpdate(appWidgetID, param, false)
                    return@launch
                }

                initCountdownDataCollection("onWidgetRequestUpdate")
                registerTimeReceiver(requireContext())
                requestUpdate(appWidgetID, param, false)
            }
    }

    override fun onPageSelected(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: JsonResult?,
        hostApiLevel: Int
    ) {
        NtWidgetLog.instance.info(tag, "onActionPageSelected widgetId:$widgetId, position: $position")
        getMainScope().launch {

            // An unseen widget defaults to page 0, so a first swipe to page 0 is not tracked.
            val lastPosition = CountdownRepo.pagePositions.get(widgetId) ?: 0
            if (position != lastPosition) {
                WidgetTracker.trackPageChange(widgetId, position)
                CountdownRepo.pagePositions.put(widgetId, position)
            }
            container?.getWidgetBundle(widgetId)?.let {
                // This is a partial update with onlyUpdateDB set to true and no alarm scheduling.
                updateWidget(widgetId, it, false, true)
            }
        }
    }

    override fun onAttachWidget(appWidgetId: Int, hostApiLevel: Int) {
        super.onAttachWidget(appWidgetId, hostApiLevel)
        NtWidgetLog.instance.info(tag, "onAlarmWakeup $appWidgetId")
        getMainScope().launch {
            container?.getWidgetBundle(appWidgetId)?.let { bundle ->
                if (lastUpdateTime != -1L
                    && !DateHelper.isSameDay(lastUpdateTime, System.currentTimeMillis())
                ) {
                    requestUpdate(appWidgetId, bundle, true)
                }
            }
        }
    }

    override fun onWidgetDelete(appWidgetId: Int) {
        super.onWidgetDelete(appWidgetId)
        NtWidgetLog.debug(tag, "onWidgetDelete: $appWidgetId")
        getMainScope().launch {
            CountdownRepo.deleteCountdown(requireContext(), appWidgetId)
            val ids = container?.getWidgetIds(widgetComponent)
            // Only an empty id list unregisters the receiver, so a null result leaves it
            // registered.
            if (ids?.isEmpty() == true) {
                unregisterTimeReceiver(requireContext())
            }
        }
    }

    override fun onWidgetSizeChanged(appWidgetID: Int, options: Bundle?, hostApiLevel: Int) {
        NtWidgetLog.debug(tag, "onWidgetSizeChange $appWidgetID")
        getMainScope().launch {
            requestUpdate(appWidgetID, options, false)
        }
    }

    private suspend fun initCountdownDataCollection(from: String) {
        // The lock covers only launching the jobs, because launch returns without waiting for the
        // collectors.
        collectMutex.lock()
        try {
            NtWidgetLog.debug(tag, "initCountdownDataCollection. from: $from")
            if (isCollecting) {
                NtWidgetLog.debug(tag, "Countdown data change already collecting! from: $from")
                return
            }
            collectJob?.cancel()
            collectJob = getMainScope().launch {
                // The 500 ms debounce collapses rapid selections into the last one, and
                // collectLatest cancels a running requestUpdate when a newer value arrives.
                CountdownRepo.selectedCountdown
                    .debounce(500)
                    .collectLatest {
                        if (it != null) {
                            val currentId = it.widgetId
                            // Seeds a page position of 0 for this widget only if none is stored,
                            // and keeps any existing position.
                            CountdownRepo.pagePositions[currentId] =
                                CountdownRepo.pagePositions[currentId] ?: 0
                            requestUpdate(currentId, container?.getWidgetBundle(currentId), true)
                        } else {
                            NtWidgetLog.debug(tag, "collect countdown on null data")
                        }
                    }
            }

            changeJob?.cancel()
            changeJob = getMainScope().launch {
                CountdownRepo.countdowns
                    .collectLatest { list ->
                        if (list.isEmpty()) {
                            val ids = container?.getWidgetIds(
                                widgetComponent
                            ) ?: return@collectLatest
                            for (i in ids) {
                                requestUpdate(i, container?.getWidgetBundle(i), false)
                            }
                        } else {
                            list.forEach {
                                requestUpdate(
                                    it.widgetId,
                                    container?.getWidgetBundle(it.widgetId),
                                    false
                                )
                            }
                        }
                    }
            }

            isCollecting = true
            NtWidgetLog.debug(tag, "Collect countdown change from: $from")
        } finally {
            collectMutex.unlock()
        }
    }

    private suspend fun requestUpdate(widgetId: Int, extras: Bundle?, needUpdateAlarmSetting: Boolean) {
        // The timestamp is taken before the update work, so onAttachWidget compares against when
        // the update started.
        lastUpdateTime = System.currentTimeMillis()
        val context = requireContext()
        // firstOrNull reads only the current value of the flow and does not keep observing it.
        val countdown = CountdownRepo.getCountdownById(context, widgetId).firstOrNull()
        // Read the widget's pending flag and reset it once consumed
        val animationPlayed = getContext()?.let {
            // A true flag is reported once and then stored as false, so the next update for this
            // widget reads false.
            CountdownRepo.observeAnimationPlayedFlag(it, widgetId).first().also {
                if (it) {
                    getContext()?.let { current ->
                        CountdownRepo.saveAnimationPlayedFlag(current, widgetId, false)
                    }
                }
            }
        } ?: false

        // When extras is null the flag is not passed on, but it has still been reset above.
        extras?.run {
            putBoolean("key_on_widget_request_update", animationPlayed)
        }

        val result = CountdownCardInfoBuilder.buildWidgetUpdate(
            context, widgetId, extras, countdown
        )
        container?.pushAppWidgetUpdate(widgetId, result.toString())

        // An alarm is scheduled only when the caller asks for it, a countdown exists and
        // shouldRemind agrees.
        if (!needUpdateAlarmSetting || countdown == null ) {
            return
        }

        if (CountdownUtil.shouldRemind(requireContext(), countdown)) {
            CountdownUtil.scheduleAlarm(requireContext(), widgetId)
        }
    }

    private fun handleConfigurationChange() {
       // This guard drops overlapping broadcasts, for example when a date change and a time change
       // arrive together.
       if (configJob?.isActive == true) {
           return
       }

        configJob = AppDispatchers.scope().launch {
            val context = getContext() ?: return@launch
            CardLabLogger.infoTagged(tag, "handleConfigurationChange")
            val ids = container?.getWidgetIds(
                widgetComponent
            ) ?: return@launch
            // For each widget, the countdown is re-saved through the create-date check, its alarm
            // is cancelled and a full update may schedule it again; widgets without a bundle are
            // only re-saved.
            ids.forEach {
                refreshCountdownWidget(context, it)
                val bundle = container?.getWidgetBundle(it) ?: return@forEach
                // Cancelling first means the requestUpdate call that follows reschedules the alarm
                // against the new time or date.
                CountdownUtil.cancelAlarm(requireContext(), it)
                requestUpdate(it, bundle, true)
            }
        }
    }

    private suspend fun registerTimeReceiver(context: Context) {
        receiverMutex.lock()
        try {
            // This check makes registration idempotent, so repeated calls from onCreate and
            // onWidgetRequestUpdate register only once.
            if (receiverRegistered) {
                return
            }
            context.apply {
                // The same receiver is registered under three filters, and a single
                // unregisterReceiver call in unregisterTimeReceiver removes all of them.
                registerReceiver(timeReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
                registerReceiver(timeReceiver, IntentFilter(Intent.ACTION_TIME_CHANGED))
                registerReceiver(timeReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
                receiverRegistered = true
            }
        } finally {
            receiverMutex.unlock()
        }
    }

    private suspend fun unregisterTimeReceiver(context: Context) {
        receiverMutex.lock()
        try {
            // Skipping when nothing is registered avoids calling unregisterReceiver on a receiver
            // that is not registered, which Android rejects with an exception.
            if (!receiverRegistered) {
                return
            }

            context.run {
                unregisterReceiver(timeReceiver)
                receiverRegistered = false
            }
        } finally {
            receiverMutex.unlock()
        }
    }

    private suspend fun updateWidget(
        widgetId: Int,
        extras: Bundle,
        needUpdateAlarmSetting: Boolean,
        onlyUpdateDB: Boolean = false,
        countDown: CountdownData? = null
    ) {
        lastUpdateTime = System.currentTimeMillis()
        // A countdown passed in by the caller is used as is; onPageSelected passes none, so it is
        // read from the repository.
        val countDownData = countDown ?: CountdownRepo.getCountdownById(
            requireContext(),
            widgetId
        ).firstOrNull()

        val data =
            CountdownCardInfoBuilder.buildPartialUpdate(
                requireContext(),
                widgetId,
                extras,
                countDownData,
                null
            )
        // onlyUpdateDB is forwarded to the container unchanged, and onPageSelected sets it to
        // true.
        container?.partUpdateAppWidget(widgetId, data.toString(), onlyUpdateDB)

        if (countDownData != null) {
            val shouldRemind = CountdownUtil.shouldRemind(requireContext(), countDownData)
            if (shouldRemind && needUpdateAlarmSetting) {
                CountdownUtil.scheduleAlarm(requireContext(), widgetId)
            }
        }
    }

    private suspend fun refreshCountdownWidget(context: Context, widgetId: Int) {
        // The wrapper makes the first value pass the create-date check, and a null result inserts
        // nothing.
        val countDownData = CheckedCountdownFlow(CountdownRepo.getCountdownById(context, widgetId)).firstOrNull()
        countDownData?.let {
            CountdownRepo.insertCountdown(context, it)
        }
    }

    companion object
}
