/*
 * Routes each ConfigService call to a per-widget ConfigRepository held in a map keyed by
 * appWidgetId, and returns a fixed default when no repository is registered for that id. open
 * registers a DalnoMexData repository for an id, and removeCache drops it. Factory.obtain fetches
 * the instance and opens the id before returning it.
 */
package app.onlineconfig.api

import android.content.Context
import android.net.Uri
import app.photo.LazyTwoArg
import java.util.concurrent.ConcurrentHashMap

class MultiRecordStore private constructor(context: Context, appWidgetId: Int) : ConfigService {
    /**
     * A ConcurrentHashMap allows calls for different widgets to read and insert from different
     * threads.
     */
    private val entries = ConcurrentHashMap<Int, ConfigRepository>()

    override fun clearCache(appWidgetId: Int) {
        entries[appWidgetId]?.clearCache(appWidgetId)
    }

    /**
     * With no repository for the id, returns a pair of two empty strings instead of null.
     */
    override suspend fun fetchConfig(
        context: Context,
        appWidgetId: Int,
        index: Int,
    ): Pair<String, String> = entries[appWidgetId]?.fetchConfig(context, appWidgetId, index) ?: ("" to "")

    /**
     * Returns -1 when no repository is registered for the id.
     */
    override fun getStatus(appWidgetId: Int): Int = entries[appWidgetId]?.getStatus(appWidgetId) ?: -1

    override suspend fun fetchLatest(context: Context, appWidgetId: Int): List<Pair<String, String>> = entries[appWidgetId]?.fetchLatest(context, appWidgetId) ?: ArrayList()

    override fun setStatus(appWidgetId: Int, status: Int) {
        entries[appWidgetId]?.setStatus(appWidgetId, status)
    }

    override fun removeConfig(appWidgetId: Int) {
        entries[appWidgetId]?.removeConfig(appWidgetId)
    }

    override fun getConfigs(appWidgetId: Int): List<Uri>? = entries[appWidgetId]?.getConfigs(appWidgetId)

    override fun open(context: Context, appWidgetId: Int) {
        // Negative ids are ignored, so no repository is created for them and every call on them
        // returns its default.
        if (appWidgetId < 0) return

        // Only the first open for an id creates a repository; later opens keep the existing one
        // and its state.
        if (!entries.keys.contains(appWidgetId)) {
            val config = DalnoMexData(context, appWidgetId)
            entries[appWidgetId] = config
        }
    }

    override fun updateStatus(appWidgetId: Int, status: Int) {
        entries[appWidgetId]?.updateStatus(appWidgetId, status)
    }

    override fun queryConfigs(appWidgetId: Int, status: Int): List<Uri>? = entries[appWidgetId]?.queryConfigs(appWidgetId, status)

    override fun removeCache(appWidgetId: Int) {
        // After removeCache, calls for this id fall back to defaults until it is opened again.
        if (entries.containsKey(appWidgetId)) entries.remove(appWidgetId)
    }

    companion object Factory : LazyTwoArg<MultiRecordStore, Context, Int>(::MultiRecordStore) {
        // Returns the shared instance and makes sure a repository exists for the widget.
        fun obtain(context: Context, appWidgetId: Int): ConfigService = getOrCreate(context.applicationContext, appWidgetId).apply {
            open(context, appWidgetId)
        }
    }
}
