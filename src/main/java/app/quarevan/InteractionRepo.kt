/*
 * Reads and writes interaction data in the widgets preference DataStore returned by SettingsStore:
 * one page-info JSON string per widget id, one shared sticker code with its create and update
 * times, and a flag for whether the share tip was shown. Save functions run inside DataStore edit
 * blocks, and return early on a null value. Load functions take the first emission of a mapped
 * flow, so they return a single snapshot. The private Flow classes wrap the raw Preferences flow
 * and turn each snapshot into the value a caller needs, with defaults for absent keys.
 */
package app.quarevan

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.SettingsStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

object InteractionRepo {
    private val SHARE_TIP_KEY = booleanPreferencesKey("share_react_showed_tip")
    private const val TAG = "SharingInteractionRepo"

    /**
     * Each widget id gets its own key, e.g. widget 7 uses "interactionPageInfo_7", so widgets
     * never overwrite each other's page info.
     */
    private fun pageInfoKey(widgetId: Int) =
        stringPreferencesKey("interactionPageInfo_$widgetId")

    /**
     * These three keys take no widget id, so every widget shares one sticker code and one pair of
     * times.
     */
    private val createTimeKey = longPreferencesKey("interaction_page_sticker_code_create_time_key")
    private val codeKey = stringPreferencesKey("interaction_page_sticker_code_key")
    private val updateTimeKey = longPreferencesKey("interaction_page_sticker_code_update_time_key")

    /**
     * Returns null when no page info has been saved for this widget id.
     */
    suspend fun loadInteractionPageInfo(context: Context, widgetId: Int): String? {
        val pageInfoFlow = SettingsStore.getWidgetsDataStore(context.applicationContext).data.mapPageInfo(widgetId)
        val pageInfoJson = pageInfoFlow.first()
        CardLabLogger.debugTagged(TAG, "getInteractionPageInfo widgetId:$widgetId pageInfo: $pageInfoJson")
        return pageInfoFlow.first()
    }

    /**
     * Unlike the load functions, this returns a live flow that emits again on each DataStore
     * change.
     */
    fun observeShowedTip(context: Context): Flow<Boolean> {
        // Read errors fall back to empty preferences; anything else is rethrown
        return SettingsStore.getWidgetsDataStore(context).data.catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }.mapShowedTip()
    }

    /**
     * Returns (code, createTime, updateTime); a missing code gives null and a missing time gives
     * 0L.
     */
    suspend fun loadStickerCodes(context: Context): Triple<String?, Long, Long> {
        val stickerFlow = SettingsStore.getWidgetsDataStore(context.applicationContext).data.mapStickerCodes()
        val stickerInfo = stickerFlow.first()
        CardLabLogger.debugTagged(TAG, "getStickerCodes  stickerCodes: $stickerInfo")
        return stickerFlow.first()
    }

    /**
     * Removes only this widget's entry; the sticker keys and the tip flag are left as they are.
     */
    suspend fun clearPageInfo(context: Context, widgetId: Int) {
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit {
            it.remove(pageInfoKey(widgetId))
        }
    }

    /**
     * A null json returns before any edit, so it never clears a stored value; clearPageInfo does
     * that.
     */
    suspend fun savePageInfo(context: Context, widgetId: Int, json: String?) {
        if (json == null) return
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit {
            CardLabLogger.debugTagged(TAG, "saveInteractionPageInfoKey widgetId:$widgetId json$json")
            it[pageInfoKey(widgetId)] = json
        }
    }

    /**
     * Null codes skip the whole write, times included; a null time keeps the stored time, so after
     * save(c, 5, null) the update time is still the one from an earlier save.
     */
    suspend fun saveStickerCodes(context: Context, codes: String?, createTime: Long?, updateTime: Long?) {
        if (codes == null) return
        SettingsStore.getWidgetsDataStore(context.applicationContext).edit {
            CardLabLogger.debugTagged(TAG, "saveStickerCodes string:$codes")
            it[codeKey] = codes
            createTime?.let { ct -> it[createTimeKey] = ct }
            updateTime?.let { ut -> it[updateTimeKey] = ut }
        }
    }

    suspend fun saveShowedTip(context: Context, showed: Boolean) {
        SettingsStore.getWidgetsDataStore(context).edit {
            it[SHARE_TIP_KEY] = showed
        }
    }

    /**
     * Each collect subscribes to the source and emits once per Preferences snapshot, even when
     * only unrelated keys changed.
     */
    private class PageInfoFlow(
        private val source: Flow<Preferences>,
        private val widgetId: Int
    ) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            source.collect(object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    collector.emit(value[pageInfoKey(widgetId)])
                }
            })
        }
    }

    private fun Flow<Preferences>.mapPageInfo(widgetId: Int): Flow<String?> =
        PageInfoFlow(this, widgetId)

    private class ShowedTipFlow(
        private val source: Flow<Preferences>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // An absent flag reads as false, so the tip counts as not shown until
                    // saveShowedTip stores true.
                    collector.emit(value[SHARE_TIP_KEY] ?: false)
                }
            })
        }
    }

    private fun Flow<Preferences>.mapShowedTip(): Flow<Boolean> = ShowedTipFlow(this)

    private class StickerCodesFlow(
        private val source: Flow<Preferences>
    ) : Flow<Triple<String?, Long, Long>> {
        override suspend fun collect(collector: FlowCollector<Triple<String?, Long, Long>>) {
            source.collect(object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // Missing times become 0L, so callers cannot tell an unsaved time from a
                    // stored zero.
                    collector.emit(Triple(
                        value[codeKey],
                        value[createTimeKey] ?: 0L,
                        value[updateTimeKey] ?: 0L
                    ))
                }
            })
        }
    }

    private fun Flow<Preferences>.mapStickerCodes(): Flow<Triple<String?, Long, Long>> =
        StickerCodesFlow(this)
}
