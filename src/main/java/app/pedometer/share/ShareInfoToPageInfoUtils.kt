/*
 * Assembles the BrareFenPedometerInfo for one widget id: the pager position, a permission flag and
 * up to three page entries. getBrareFenPedometerInfo reads the stored position and stored share
 * info. It then chooses between keeping the stored state and building a fresh state from
 * DataManager and the activity-permission check. buildSharePageInfos merges the two sources,
 * preferring live widget info over stored info, and yields no pages unless permission is granted.
 */
package app.pedometer.share

import kotlinx.coroutines.runBlocking
import android.content.Context
import app.pedometer.PedometerInfoRepository
import app.pedometer.tracking.ActivityPermissionHelper
import app.pedometer2.DataManager
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.pedometer.db.SharePedometerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerPageInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.BrareFenPedometerInfo

object ShareInfoToPageInfoUtils {

    /**
     * Each field comes from widgetPedometerInfo first and falls back to the stored
     * sharedWidgetPedometerInfo. The three pages share the same widget data and differ only in
     * index and sticker extraInfo.
     */
    private fun buildSharePageInfos(
        sharePedometerInfo: SharePedometerInfo?,
        widgetPedometerInfo: PedometerWidgetInfo? = null,
    ): List<PedometerPageInfo>? {
        // The stored value is consulted only when widgetPedometerInfo itself is null. If both
        // sources are absent the result is null, and the == true check below treats that as
        // denied, returning null.
        val hasPermission =
            widgetPedometerInfo?.hasPermission() ?: sharePedometerInfo?.sharedWidgetPedometerInfo?.hasPermission()

        return if (hasPermission == true) {
            //1 组装page页的小部件信息Model PedometerWidgetInfo
            val pageState = widgetPedometerInfo?.pageState
                ?: sharePedometerInfo?.sharedWidgetPedometerInfo?.pageState
                ?: 1
            val stepsInfo =
                widgetPedometerInfo?.stepsInfo ?: sharePedometerInfo?.sharedWidgetPedometerInfo?.stepsInfo
            val monthStepsList = widgetPedometerInfo?.monthStepsList
                ?: sharePedometerInfo?.sharedWidgetPedometerInfo?.monthStepsList
            //2 组装page页的小部件信息Model PedometerPageInfo
            val localStickerInfos = sharePedometerInfo?.stickerInfo.takeIf {
                !it.isNullOrEmpty()
            }
            CardLabLogger.debugTagged(
                "ShareInfoToPageInfoUtils",
                "obtainSharePageInfos 检查 localStickerInfos $localStickerInfos"
            )
            // Each page serializes its own new PedometerWidgetInfo via jsonStr. createTime is 0
            // when there is no stored info, and a page whose sticker id is missing gets a null
            // extraInfo.
            val pageInfoList: MutableList<PedometerPageInfo> = mutableListOf(
                PedometerPageInfo(
                    pageIndex = 0,
                    userId = sharePedometerInfo?.userId,
                    widgetInfo = PedometerWidgetInfo(
                        pageState = pageState,
                        stepsInfo = stepsInfo,
                        monthStepsList = monthStepsList
                    ).jsonStr,
                    hasPermission = true,
                    extraInfo = localStickerInfos?.firstOrNull {
                        it.id == "0"
                    }?.jsonStr,//从本地存储中获取
                    createTime = sharePedometerInfo?.timestamp ?: 0
                ),
                PedometerPageInfo(
                    pageIndex = 1,
                    userId = sharePedometerInfo?.userId,
                    widgetInfo = PedometerWidgetInfo(
                        pageState = pageState,
                        stepsInfo = stepsInfo,
                        monthStepsList = monthStepsList
                    ).jsonStr,
                    hasPermission = true,
                    extraInfo = localStickerInfos?.firstOrNull {
                        it.id == "1"
                    }?.jsonStr,//从本地存储中获取
                    createTime = sharePedometerInfo?.timestamp ?: 0
                ),
                PedometerPageInfo(
                    pageIndex = 2,
                    userId = sharePedometerInfo?.userId,
                    widgetInfo = PedometerWidgetInfo(
                        pageState = pageState,
                        stepsInfo = stepsInfo,
                        monthStepsList = monthStepsList
                    ).jsonStr,
                    hasPermission = true,
                    extraInfo = localStickerInfos?.firstOrNull {
                        it.id == "2"
                    }?.jsonStr,//从本地存储中获取
                    createTime = sharePedometerInfo?.timestamp ?: 0
                )
            )
            pageInfoList
        } else {
            null
        }
    }

    /**
     * runBlocking blocks the calling thread until the position and repository lookups finish, so
     * this function can be called from code that is not a coroutine.
     */
    fun getBrareFenPedometerInfo(context: Context, widgetId: Int): BrareFenPedometerInfo {
        return runBlocking {
            val pagePosition = PagerPositionUtils.getPosition(context, widgetId)
            CardLabLogger.debugTagged(
                "ShareInfoToPageInfoUtils",
                "getBrareFenInfos -> getCurrentPositionByWidgetId widgetId $widgetId， currentPageIndex $pagePosition"
            )
            // hasStoredInfo picks the branch. The share info is read in both branches because the
            // initial branch still uses it for userId, stickers and timestamp.
            val hasStoredInfo = PedometerInfoRepository.hasPedometerInfo(context, widgetId)
            val sharePedometerInfo = PedometerInfoRepository.getSharePedometerInfo(context, widgetId)
            // No widget info is passed here, so permission and data come only from the stored
            // share info. If that info lacks sharedWidgetPedometerInfo, hasPermission is false and
            // pedometerInfos is null.
            if (hasStoredInfo) {
                //分享过后保持原来的状态
                BrareFenPedometerInfo(
                    hasPermission = sharePedometerInfo?.sharedWidgetPedometerInfo?.hasPermission() ?: false,
                    currentPageIndex = pagePosition,
                    pedometerInfos = buildSharePageInfos(sharePedometerInfo)
                )
            } else {
                //针对初始化状态（未操作，未设置）
                val hasPermission = ActivityPermissionHelper.hasActivityPermission(HearthStoneApplication.getAppContext())
                // The argument follows the permission result: 0 when granted, 1 when not.
                val widgetPedometerInfo = DataManager.getWidgetInfo(
                    if (hasPermission) {
                        //有权限
                        0
                    } else {
                        //无权限
                        1
                    }
                )
                // The flag is the live permission check, while the page list depends on
                // widgetPedometerInfo.hasPermission(). If the two disagree, the flag can be true
                // while pedometerInfos is null.
                BrareFenPedometerInfo(
                    hasPermission = hasPermission,
                    currentPageIndex = pagePosition,
                    pedometerInfos = buildSharePageInfos(sharePedometerInfo, widgetPedometerInfo)
                )
            }
        }
    }
}
