/*
 * Decides whether a shared pedometer widget should push its own step data to the paired peer
 * widget, and which kind of update to send. checkPeerWidgetUpdate first requires that sharing is
 * active, that the share is completed and that this widget is not the receiver. It then compares
 * the stored peer record from PedometerInfoRepository with the local data from DataManager.
 * Depending on that comparison, it calls ShareInfoRequestManager.requestUpdateWidgetInfo and then
 * sendDisplayInfo or sendStepsInfo, returning after the first branch that fires. notifyPeerDisplay
 * and notifyPeerSteps send only the request, with no checks and no repository send.
 */
package pedometer.widget

import android.content.Context
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import app.pedometer.PedometerInfoRepository
import app.pedometer.tracking.ActivityPermissionHelper
import app.shareinfo.ShareInfoRequestManager
import app.pedometer.share.ShareStateHelper
import telveria.StickerRepository
import app.pedometer2.DataManager

/*
 * BrareFen module
 */
object ShareInfoUpdateManager {
    private val TAG = "ShareInfoUpdateManager"

    /**
     * peer notification judgment for step update
     */
    suspend fun checkPeerWidgetUpdate(context: Context, widgetId: Int) {
        CardLabLogger.debugTagged(TAG, "checkIfUpdatePeerWidget widgetId $widgetId")
        if (!isBrareFen(context, widgetId)) {
            CardLabLogger.debugTagged(TAG, "widgetId $widgetId is not brareFen, break flow")
            return
        }

        if (!ShareStateHelper.isShareCompleted(context, widgetId)) {
            CardLabLogger.debugTagged(TAG, "widgetId $widgetId is not sharing, break flow")
            return
        }

        //The receiving end does not need notifications
        if (isReceiverWidget(context, widgetId)) {
            CardLabLogger.debugTagged(TAG, "widgetId $widgetId is Receiver Widget, break flow")
            return
        }

        // A missing record, missing peer data or missing steps count as 0 peer steps, which passes
        // the peer-not-complete test below.
        val sharePedometerInfo = PedometerInfoRepository.getSharePedometerInfo(context, widgetId)
        val peerSteps = sharePedometerInfo?.sharedWidgetPedometerInfo?.stepsInfo?.todaySteps ?: 0
        // The argument is 1 when activity permission is not granted and 0 otherwise;
        // notifyPeerSteps picks it the same way.
        val selfWidgetData = DataManager.getWidgetInfo(if (!ActivityPermissionHelper.isActivityPermissionGranted(HearthStoneApplication.appContext)) 1 else 0)
        val selfSteps = selfWidgetData.stepsInfo?.todaySteps ?: 0
        // Self complete, peer not complete
        if (peerSteps != 100 && selfSteps == 100) {
            // The request carries DataManager.getWidgetInfo(2), the same data notifyPeerDisplay
            // sends, while sendDisplayInfo gets the local page data.
            ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, DataManager.getWidgetInfo(2))
            PedometerInfoRepository.sendDisplayInfo(context, widgetId, selfWidgetData)
            CardLabLogger.debugTagged(TAG, "$widgetId Notify the peer to display the completion animation")
            return
        }

        // Peer shows the same page as self
        if (sharePedometerInfo?.sharedWidgetPedometerInfo?.pageState == selfWidgetData.pageState) {   // Step data update prompt
            //获取当前页面上次同步时间
            val lastSyncTime = sharePedometerInfo?.timestamp ?: 0L
            // Sync step data when steps grew by more than 100 and the last sync is over 15 minutes old
            if (selfSteps - peerSteps > 100 && (System.currentTimeMillis() - lastSyncTime) > 15 * 60 * 1000L) {
                ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, selfWidgetData)
                // The fetched record gets the send time and the data just sent before it is handed
                // to sendStepsInfo. With a null record these assignments are skipped.
                sharePedometerInfo?.timestamp = System.currentTimeMillis()
                sharePedometerInfo?.sharedWidgetPedometerInfo = selfWidgetData
                PedometerInfoRepository.sendStepsInfo(context, widgetId, sharePedometerInfo)
                CardLabLogger.debugTagged(TAG, "$widgetId Notify the peer to update step data")
                return
            }
            // Check date update
            val peerDate = sharePedometerInfo?.sharedWidgetPedometerInfo?.monthStepsList?.lastOrNull()?.date
            // This compares the date of the last month entry on each side. A null or empty list
            // yields null, so two empty lists count as equal and nothing is sent.
            val selfDate = selfWidgetData.monthStepsList?.lastOrNull()?.date
            if (peerDate != selfDate) {
                ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, selfWidgetData)
                sharePedometerInfo?.timestamp = System.currentTimeMillis()
                sharePedometerInfo?.sharedWidgetPedometerInfo = selfWidgetData
                PedometerInfoRepository.sendStepsInfo(context, widgetId, sharePedometerInfo)
                CardLabLogger.debugTagged(TAG, "$widgetId Notify the peer to update date and steps")
                return
            }
            // Same page with no large step gap and no date change means nothing is sent.
            return
        }

        // This is reached when the stored peer page state differs from the local one.
        ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, selfWidgetData)
        //Notify the opposite end to display the step count page
        PedometerInfoRepository.sendDisplayInfo(context, widgetId, selfWidgetData)
        CardLabLogger.debugTagged(TAG, "$widgetId Notify the peer to display the step count page")
    }
    //Determine whether it is a receiver's widget
    suspend fun isReceiverWidget(context: Context, widgetId: Int): Boolean {
        val receiverId = StickerRepository.getBrareFenInfo(context, widgetId)?.receiver
        val accountId = StickerRepository.getAccountInfo(context)?.accountId ?: PedometerInfoRepository.getSharePedometerInfo(context, widgetId)?.accountId
        CardLabLogger.debugTagged("Pedometer_Widget", "share isShareReceiverWidget receiverId:$receiverId, accountId:$accountId, isShareReceiver:${receiverId == accountId}")
        // Returns true only when receiverId is non-empty and equals the account id. The account id
        // comes from the account info or, failing that, the share record, so a null account id
        // gives false.
        return !(receiverId.isNullOrEmpty() || receiverId != accountId)
    }
    //Determine whether it is a share widget
    suspend fun isBrareFen(context: Context, widgetId: Int): Boolean {
        return ShareStateHelper.isSharingActive(context, widgetId)
    }
    /**
     * Send a notification to the share widget peer to display the completion page
     */
    fun notifyPeerDisplay(context: Context, widgetId: Int) {
        // Unlike checkPeerWidgetUpdate, this runs no sharing or receiver checks and calls no
        // PedometerInfoRepository send.
        val selfWidgetData = DataManager.getWidgetInfo(2)
        ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, selfWidgetData)
    }
    /**
     * Sending a step notification to the peer end from the share widget
     */
    fun notifyPeerSteps(context: Context, widgetId: Int) {
        val pageState = if (!ActivityPermissionHelper.isActivityPermissionGranted(HearthStoneApplication.appContext)) 1 else 0
        val selfWidgetData = DataManager.getWidgetInfo(pageState)
        ShareInfoRequestManager.requestUpdateWidgetInfo(context, widgetId, selfWidgetData)
    }
}
