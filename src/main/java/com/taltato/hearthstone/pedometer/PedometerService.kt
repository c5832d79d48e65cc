/*
 * Runs as a bound service that widget hosts call through the IRemoteService binder. Step tracking
 * is registered with StepManager in onCreate and unregistered in onDestroy, so it lasts as long as
 * the service. Incoming calls carry a Bundle that is dispatched by a method string. A page
 * selection saves the pager position on a coroutine and then reports a swipe with today's steps.
 * An animation end passes its flag to PedometerCenter. Registered callbacks are stored by
 * RemoteViewUpdater and get a widget refresh straight away.
 */
package com.taltato.hearthstone.pedometer

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.pedometer.share.PagerPositionUtils
import app.pedometer.tracking.PedometerEvents
import app.pedometer2.DataManager
import app.pedometer2.PedometerCenter
import app.pedometer2.RemoteViewUpdater
import app.steps.StepManager
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.BaseService
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

class PedometerService : BaseService() {

    /**
     * One stub instance is returned for every bind, so all clients share it.
     */
    private val binder = ServiceStub()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        CardLabLogger.info("PedometerService onCreate.")
        HearthStoneApplication.init(applicationContext)
        StepManager.register(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        CardLabLogger.info("PedometerService onDestroy.")
        StepManager.unregister()
    }

    /**
     * ServiceStub is a nested, not inner, class, so it holds no reference to the service and
     * reaches shared state only through singleton objects.
     */
    class ServiceStub: IRemoteService.Stub() {
        override fun callRemoteService(bundle: Bundle?): Bundle? {
            // A null bundle, a missing method string and an unknown method all end at the same
            // null return, so callers never get a result Bundle.
            if (bundle != null) {
                // The method name is read from the "method_page_changed" key
                val method = bundle.getString("method_page_changed")
                if (method != null) {
                    when (method) {
                        "method_page_selected" -> {
                            // Missing keys default to -1, which fails the check below, so the call
                            // is dropped; for example, position 2 with no widget id does nothing.
                            val position = bundle.getInt("key_selected_position", -1)
                            val widgetId = bundle.getInt("key_widget_id", -1)
                            if (widgetId >= 0 && position >= 0) {
                                CardLabLogger.debug("METHOD_PAGE_SELECTED widgetId ${widgetId}")
                                // launch returns at once, so the binder call does not wait for the
                                // position write or the record lookup.
                                AppDispatchers.scope().launch {
                                    val context = HearthStoneApplication.appContext
                                    PagerPositionUtils.setPosition(context, widgetId, position)

                                    val info = DataManager.getTodayRecord()
                                    // If there is no record for today, the swipe is reported with
                                    // 0 steps.
                                    PedometerEvents.reportOnSwipe(widgetId, position, info?.steps ?: 0)
                                }
                            }
                        }

                        "method_animation_end" -> {
                            // With no default given, an absent key yields 0.
                            val animationFlag = bundle.getInt("key_animation_flag")
                            PedometerCenter.updateStepsRecordState(animationFlag)
                        }

                        else -> {
                            CardLabLogger.info("callServer no method.")
                        }
                    }
                }
            }
            return null
        }

        override fun registerCallback(callback: IRemoteServiceCallback): Boolean {
            CardLabLogger.info("PedometerService Receive startListening")
            // The callback is stored before the refresh, and the caller gets the registration
            // result, not anything from the refresh.
            val res = RemoteViewUpdater.registerCallback(callback)
            PedometerCenter.refreshWidget(callback)
            return res
        }

        override fun unregisterCallback(callback: IRemoteServiceCallback): Boolean {
            CardLabLogger.info("PedometerService Receive stopListening")
            return RemoteViewUpdater.unregisterCallback(callback)
        }
    }
}
