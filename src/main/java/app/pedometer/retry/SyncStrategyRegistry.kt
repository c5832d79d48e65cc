/*
 * Maps each sync type to the WidgetTask that performs it; SYNC_SERVER_DATA is the only type and is
 * bound to PedometerDataSyncStrategy.
 */
package app.pedometer.retry

import android.content.Context
import com.taltato.hearthstone.pedometer.brarefen.worker.PedometerDataSyncStrategy
import kotlinx.coroutines.launch
import unnamed.AppDispatchers

/**
 * 数据同步策略存储
 * 保存所有需要同步的策略
 * */
object SyncStrategyRegistry {
    enum class SyncType { SYNC_SERVER_DATA}

    private val strategies: MutableMap<SyncType, WidgetTask> = mutableMapOf(
        SyncType.SYNC_SERVER_DATA to PedometerDataSyncStrategy
    )

    fun getStrategy(type: SyncType): WidgetTask {
        // Throws if a type has no entry; every enum value is registered when the map is created.
        return strategies[type]!!
    }


    fun dispatchToStrategies(context: Context, widgetId: Int) {
        // Resets every registered strategy for the widget; cancelSync simply forwards here.
        for ((_, strategy) in strategies) {
            strategy.reset(context , widgetId)
        }
    }


    fun cancelSync(context: Context, widgetId: Int) = dispatchToStrategies(context, widgetId)

    fun enqueueSync(context: Context, widgetId: Int, shareId: String) {
        // Returns at once, and the sync runs later on the shared scope.
        AppDispatchers.scope.launch {
            val strategy = getStrategy(SyncStrategyRegistry.SyncType.SYNC_SERVER_DATA)
            strategy.runTask(context, shareId, widgetId, null)
        }
    }
}
