/*
 * Applies a share state change to one pedometer widget. For state 2 it first stores a share record
 * built from the creator, the receiving account, widget info and the current time. It then updates
 * or creates the stored share state, and finally acts on the new state: 0 clears settings and
 * removes or re-initializes the widget, 4 dispatches to the sync strategies, and 2 queues a sync
 * for the bundle's share id.
 */
package com.taltato.hearthstone.pedometer

import telveria.StickerRepository
import android.content.Context
import android.os.Bundle
import app.cardbind.CardWidgetManager
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.db.SharePedometerInfo
import app.pedometer.data.BrareFenState
import app.quarevan.QuareVanRepo
import app.pedometer.retry.SyncStrategyRegistry
import app.pedometer.share.ShareStateHelper
import app.shell.PedometerWidgetManager
import app.pedometer.PedometerInfoRepository
import app.pedometer.SharedPedometerPrefs
import pedometer.widget.ShareInfoUpdateManager
import app.pedometer.tracking.ActivityPermissionHelper
import app.pedometer2.DataManager

/**
 * Handles a share state change of a pedometer widget: stores the share record
 * and state, then acts on the new state.
 */
internal class StateChangeHandler(
    private val state: Int,
    private val context: Context,
    private val widgetId: Int,
    private val shareId: String?,
    private val provider: PedometerProvider,
    private val bundle: Bundle?,
    private val osApiVersion: Int
) {

    /**
     * The record and the state are written before the state-specific actions run; states other
     * than 0, 1, 2 and 4 only get their state stored.
     */
    suspend operator fun invoke() {
        when (state) {
            2 -> {
                // Store a share record for the widget if none exists yet
                PedometerInfoRepository.getInfo(context, widgetId) ?: shareId?.let {
                    // Saving is skipped when getInfo returns a record, when shareId is null, or
                    // when hasPedometerInfo reports existing info.
                    if (PedometerInfoRepository.hasPedometerInfo(context, widgetId)) return@let
                    val cardWidgetInfo =
                        CardWidgetManager.getInstance(context).getBrareFenInfo(widgetId)
                    val creator = cardWidgetInfo?.creator
                    val accountInfo = StickerRepository.getAccountInfo(context)
                    val receiverId = accountInfo?.accountId
                    // Widget info parsed from the bundle is used first; only if that is null is
                    // default info fetched from DataManager, with 1 when activity permission is
                    // missing and 0 when it is granted.
                    val widgetInfo = provider.parseWidgetInfo(bundle)
                        ?: DataManager.getWidgetInfo(
                            if (!ActivityPermissionHelper.hasPermission(HearthStoneApplication.getInstance())) {
                                1
                            } else {
                                0
                            }
                        )
                    val nowTimeInMills = System.currentTimeMillis()
                    // creator and accountId stay null if the card widget info or the account info
                    // is missing, and the record is still saved.
                    val sharePedometerInfo = SharePedometerInfo(
                        widgetId = widgetId,
                        userId = creator,
                        accountId = receiverId,
                        shareId = it,
                        sharedWidgetPedometerInfo = widgetInfo,
                        timestamp = nowTimeInMills
                    )
                    PedometerInfoRepository.saveInfo(context, sharePedometerInfo)
                }
            }
        }
        // Updated share status
        if (ShareStateHelper.getWidgetState(context, widgetId) != null) {
            ShareStateHelper.updateShareState(context, widgetId, state)
        } else {
            // With no stored state, one is created only when shareId is non-null; otherwise this
            // state change is not stored.
            shareId?.let {
                ShareStateHelper.saveWidgetState(
                    context,
                    BrareFenState(widgetId, it, state, 0)
                )
            }
        }

        when (state) {
            0 -> {
                CardLabLogger.debugTagged("Pedometer_Widget", "onBrareFenStateChange -> ORDINARY")
                QuareVanRepo.clearSetting(context, widgetId)
                // Either remove the widget or reset and re-initialize it
                val isRemoval = ShareInfoUpdateManager.isReceiverWidget(context, widgetId)
                // A receiver widget is removed from the host, if the provider returns one, and
                // then reset. Any other widget is reset and rebuilt through initWidget, using the
                // OS support check for osApiVersion and the stored first-page flag.
                if (isRemoval) {
                    provider.getWidgetHost()?.removeWidget(widgetId)
                    provider.resetWidgetState(context, widgetId)
                    CardLabLogger.debugTagged("Pedometer_Widget", "The receiver deletes the widget")
                } else {
                    provider.resetWidgetState(context, widgetId)
                    val isSupportNct =
                        PedometerWidgetManager.isSupportedOsVersion(osApiVersion)
                    val isFirstPage = SharedPedometerPrefs.loadFirstPageFlag(context, widgetId)
                    PedometerWidgetManager.initWidget(
                        context,
                        widgetId,
                        bundle,
                        isSupportNct,
                        isFirstPage,
                        1
                    )
                    CardLabLogger.debugTagged("Pedometer_Widget", "The creator deletes the widget")
                }
            }

            4 -> {
                CardLabLogger.debugTagged("Pedometer_Widget", "onBrareFenStateChange -> DISCONNECTED")
                // State 4 hands the widget to SyncStrategyRegistry's strategies.
                SyncStrategyRegistry.dispatchToStrategies(context, widgetId)
            }

            // State 1 does nothing here. State 2 queues a sync only when the bundle carries
            // key_share_id, which can differ from the shareId field. For example, state 2 with
            // key_share_id "a" enqueues "a" even when shareId is null.
            1, 2 -> {
                val shareIdRe = bundle?.getString("key_share_id")
                if (shareIdRe != null) {
                    if (state == 2) {
                        SyncStrategyRegistry.enqueueSync(context, widgetId, shareIdRe)
                    }
                }
            }
        }
    }
}
