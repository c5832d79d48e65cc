/*
 * Builds a cold per-widget flow that turns local cache state, connectivity and a repository fetch
 * into a sequence of TopicResult values, and every path the flow can take ends by emitting Idle.
 * The shared versionCache holds the last shown version for each widget id. The flow only reads
 * that cache. Callers are expected to feed emitted results back through recordVersion, and to call
 * removeVersion when a widget is dropped. Without that, the version comparison and the
 * default-theme marker never take effect.
 */
package app.community

import android.content.Context
import android.util.SparseArray
import app.community.TopicRouter.TopicResult.DefaultTheme
import app.community.TopicRouter.TopicResult.Idle
import app.community.TopicRouter.TopicResult.NoAction
import app.community.TopicRouter.TopicResult.Normal
import app.fixtime.WidgetConfigUtils
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.community.bean.CommunityData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import android.net.ConnectivityManager
import news.util.NewsUtil

/**
 * 社区数据管理器，负责获取社区数据并向组件发射对应的结果
 */
object TopicRouter {
    /**
     * 记录每个组件最近一次结果的版本号，-100 表示已展示默认主题
     */
    private val versionCache = SparseArray<Int>()

    /**
    发射默认组件数据；若已展示过默认样式则不再发射，
    话题组件已处于默认主题时只发射 NoAction
     */
    private suspend fun FlowCollector<TopicResult>.emitDefaultTopic(
        isTopic: Boolean, appWidgetId: Int, alreadyShownDefault: Boolean = false
    ) {
        // Stops the same flow run from emitting DefaultTheme twice when an earlier step has
        // already shown it.
        if (alreadyShownDefault) return
        // -100 is the marker that recordVersion stores after a DefaultTheme result, so a topic
        // widget already showing the default gets NoAction instead of a redundant redraw.
        // Non-topic widgets get DefaultTheme every time.
        if (isTopic && versionCache.get(appWidgetId) == -100) {
            CardLabLogger.debug("emitDefaultTopic emit(WidgetResult.NoAction)")
            emit(NoAction)
            return
        }
        CardLabLogger.debug("emitDefaultTopic emit(WidgetResult.DefaultTheme)")
        emit(DefaultTheme)
    }

    /**
     * 删除指定组件的版本信息
     */
    fun removeVersion(appWidgetId: Int) {
        versionCache.remove(appWidgetId)
    }

    /**
     * 记录组件版本信息
     */
    fun recordVersion(appWidgetId: Int, result: TopicResult) {
        // Only Normal and DefaultTheme results change the cache. NoAction and Idle leave the
        // previous entry in place.
        if (result is Normal) versionCache.put(appWidgetId, result.communityData.version)
        if (result is DefaultTheme) versionCache.put(appWidgetId, -100)
    }

    const val COMMUNITY_DATA_TAG: String = "CommunityDataManager"


    /**
     * 主要获取社区数据（事件发射方法）
     *
     * 流程概述：
     * 1. 检查本地缓存是否存在
     * 2. 判断网络和缓存状态
     * 3. 请求社区数据
     * 4. 比较版本并发射结果
     */
    fun communityFlow(
        context: Context,
        appWidgetId: Int,
        isTopic: Boolean,
        isManualRefresh: Boolean
    ): Flow<TopicResult> = flow {
        var alreadyShownDefault = false
        // With no cached version, the default theme is shown before any network or cache check.
        // The flag then suppresses the later default emissions in this run.
        if (WidgetConfigUtils.getCachedVersion(appWidgetId) == null) {
            emitDefaultTopic(isTopic, appWidgetId)
            alreadyShownDefault = true
        }

        // 检查本地缓存是否存在
        val isCacheExist = WidgetImageManager.checkCacheExist(
            appWidgetId, context
        )
        CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "Check if there is a local cache -> isCacheExist $isCacheExist")
        // The flow goes on to fetch when there is either network or a cache, so a widget with a
        // cache but no network still tries the repository.
        if (NewsUtil.hasAnyNetwork(HearthStoneApplication.getAppContext().getSystemService(ConnectivityManager::class.java)) || isCacheExist) {
            if (!isCacheExist) {
                CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "has network, but no cache, display default style")
                emitDefaultTopic(isTopic, appWidgetId, alreadyShownDefault)
                alreadyShownDefault = true
            }
        } else {
            CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "No network, no cache, display default style")
            emitDefaultTopic(isTopic, appWidgetId,alreadyShownDefault)
            // Idle ends each branch and signals the collector that this refresh is finished.
            emit(Idle)
            return@flow
        }

        // 获取社区数据
        val fetchResult = CommunityDataRepository.getCommunityData(
            context, appWidgetId, isManualRefresh
        )
        when (fetchResult) {
            is CommunityDataRepository.FetchResult.NoAction -> {
                CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "has repeated network requests, no need to do anything")
                emit(Idle)
                return@flow
            }

            is CommunityDataRepository.FetchResult.Success -> {
                val communityData = fetchResult.communityData
                if (communityData.topics.isEmpty()) {
                    CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "The server does not have any topic data, displays default style")
                    //  展示默认主题
                    emitDefaultTopic(isTopic, appWidgetId,alreadyShownDefault)
                    emit(Idle)
                    return@flow
                }
                val version = communityData.version
                // An absent cache entry (never recorded or removed) counts as new data, because an
                // Int never equals null. For example, cached 5 and server 5 is not new, while
                // server 6 is new.
                val newDataVersion = version != versionCache.get(appWidgetId)
                // NoAction is chosen only for a topic widget whose version is unchanged and whose
                // config has not changed. For example, a topic widget with cached 5, server 5 and
                // the same config gets NoAction. Non-topic widgets always receive Normal.
                if (!(isTopic && !newDataVersion && !WidgetConfigUtils.hasConfigChanged(
                        context, appWidgetId, version
                    ))
                ) {
                    CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "receive topics data success!")
                    emit(TopicResult.Normal(communityData))
                    emit(Idle)
                } else {
                    CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "Topic data has no task changes, cardInfo is not updated")
                    emit(NoAction)
                    emit(Idle)
                }
            }

            else -> {
                CardLabLogger.debugTagged(COMMUNITY_DATA_TAG, "Data request or image processing failed, displays default style")
                emitDefaultTopic(isTopic, appWidgetId,alreadyShownDefault)
                emit(Idle)
                return@flow
            }
        }

    }

    /**
     * 统一的小部件结果类型定义，用于表示小部件不同状态
     */
    sealed class TopicResult {
        object NoAction : TopicResult()
        object DefaultTheme : TopicResult()
        object Idle : TopicResult()

        /**
         * 普通/ 话题数据加载 成功
         */
        data class Normal(val communityData: CommunityData) : TopicResult()

        /**
         * 获取社区数据版本号
         */
        fun getVersion() =
            if (this is Normal) this.communityData.version else null

    }

}
