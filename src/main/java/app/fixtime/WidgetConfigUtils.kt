/*
 * Keeps one config per widget, holding the last data version and whether a network was reachable.
 * Configs live in an in-memory map and are also stored as Gson JSON under "config_<id>" in the
 * "community-widget" SharedPreferences. A separate global data version is kept in a DataStore.
 * onConfigResult writes both stores after a topic result arrives, and hasConfigChanged compares
 * the saved config with the current network state and a requested version. Widget ids are tracked
 * only in memory through addWidget and removeWidget. The object also supplies a Koin module for
 * CommunityMediaController and maps CommunityItemData to a media3 MediaItem.
 */
package app.fixtime

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.community.TopicRouter
import app.media.session.MediaItemFactory
import androidx.media3.common.MediaItem
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.taltato.commBase.utils.getDefaultScope
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.SettingsStore
import com.taltato.hearthstone.community.bean.CommunityItemData
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.dsl.module
import org.koin.core.module.Module
import playback.CommunityMediaController
import android.net.ConnectivityManager
import news.util.NewsUtil
import news.util.NewsUtil.toDateString

internal object WidgetConfigUtils {

    private val TAG = "ConfigUtils"
    private val DATA_VERSION_KEY: Preferences.Key<Int> =
        intPreferencesKey("DATA_VERSION")

    /**
     * Only onConfigResult fills this map; configs read back from prefs by loadConfig are not put
     * into it.
     */
    private val cardConfigs = mutableMapOf<Int, CardConfig>()
    /**
     * The set is never persisted, so it starts empty in a new process; getWidgetIds hands out this
     * live set itself.
     */
    private var widgetIds = HashSet<Int>()
    private val gson = Gson()

    private val prefs: SharedPreferences =
        HearthStoneApplication.getAppContext().getSharedPreferences("community-widget", Context.MODE_PRIVATE)

    val module: Module = module {
        single { CommunityMediaController(get()) }
    }


    /**
     * A JSON parse failure is caught and returns null, the same result as a missing entry, so
     * callers cannot tell the two apart.
     */
    private suspend fun loadConfig(widgetId: Int): CardConfig? {
        // 先查内存
        cardConfigs[widgetId]?.let { return it }

        // 再查持久化存储
        return withContext(Dispatchers.IO) {
            try {
                prefs.getString("config_$widgetId", null)
                    ?.let { gson.fromJson(it, CardConfig::class.java) }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Returns null when no config exists and also when the saved version itself is null.
     */
    suspend fun getCachedVersion(widgetId: Int): Int? {
        // 检查 cardConfigs
        val version = cardConfigs[widgetId]?.version

        // 如果 cardConfigs 有值则直接返回
        return version ?: run {
            // 否则从 SharedPreferences 读取版本信息
            loadConfig(widgetId)?.version
        }
    }

    /**
     * Takes the DataStore's first emission, which gives null if no version was ever written or
     * after resetDataVersion.
     */
    suspend fun collectConfigs(): Int? {
        val preferencesFlow = SettingsStore.getWidgetsDataStore(HearthStoneApplication.getAppContext()).data
        return preferencesFlow.map { it[DATA_VERSION_KEY] }.first()
    }

    fun getWidgetIds(): HashSet<Int> {
        return widgetIds
    }

    suspend fun hasConfigChanged(
        context: Context,
        widgetId: Int,
        forceNewVersion: Int?): Boolean {
        val currentNetworkValid = NewsUtil.hasAnyNetwork(context.getSystemService(ConnectivityManager::class.java))

        // Example: saved version 5 with network true; if the network is still up and
        // forceNewVersion is 5 the result is false, but a forceNewVersion of null gives true. With
        // no saved config the result is always true.
        return loadConfig(widgetId)?.let { savedConfig ->
            savedConfig.networkValid != currentNetworkValid ||
                    savedConfig.version != forceNewVersion
        } ?: true
    }

    fun hasWidgets(): Boolean {
        return widgetIds.isNotEmpty()
    }

    fun removeConfig(widgetId: Int) {
        cardConfigs.remove(widgetId)
        // apply() commits to disk asynchronously, while the memory entry is dropped immediately.
        prefs.edit().remove("config_$widgetId").apply()
    }

    suspend fun resetDataVersion(context: Context) {
        val dataStore = SettingsStore.getWidgetsDataStore(context.applicationContext)
        dataStore.edit {
            it.remove(DATA_VERSION_KEY)
        }
    }

    fun removeWidget(widgetId: Int) {
        widgetIds.remove(widgetId)
    }
    /**
     * A null title becomes "", the id is used both as mediaId and as subtitle, and createTime is
     * formatted as the artist.
     */
    fun CommunityItemData.toWidgetData() : MediaItem {
        return MediaItemFactory.buildMediaItem(
            title = title ?: "",
            mediaId = id.toString(),
            artist = createTime?.toDateString(),
            subtitle = id.toString(),
            mediaUri = Uri.parse(podcastUrl),
            imageUri = normalUri
        )
    }

    /**
     * version is written under the JSON name "language"; changing that name would make existing
     * stored entries load with a null version.
     */
    data class CardConfig(
        @SerializedName("language")
        var version: Int?,
        @SerializedName("networkValid")
        var networkValid: Boolean,
    )
    fun onConfigResult(context: Context, widgetId: Int, result: TopicRouter.TopicResult)  {
        /**
         * Only a Normal result carries a version and pushes it to the DataStore; every other
         * result is recorded as -100.
         */
        val version = when(result) {
            is TopicRouter.TopicResult.Normal -> {
                refreshVersion(result.communityData.version)
                result.communityData.version
            }
            else -> -100
        }
        val isNetworkValid = NewsUtil.hasAnyNetwork(context.getSystemService(ConnectivityManager::class.java))
        /**
         * The cache is updated synchronously, so a later hasConfigChanged sees the new config
         * before the background prefs write finishes.
         */
        CardConfig(version, isNetworkValid).apply {
            cardConfigs[widgetId] = this
            getDefaultScope().launch {
                prefs.edit().putString("config_$widgetId", gson.toJson(this@apply)).apply()
            }
        }
    }
    private fun refreshVersion(version: Int?) {
        // A null version leaves the DataStore value unchanged.
        version ?: return
        getDefaultScope().launch {
            SettingsStore.getWidgetsDataStore(HearthStoneApplication.getAppContext()).edit {
                it[DATA_VERSION_KEY] = version
            }
        }
    }
    /**
     * Adding an id that is already present has no effect because the ids are kept in a set.
     */
    fun addWidget(widgetId: Int) {
        widgetIds.add(widgetId)
    }
}
