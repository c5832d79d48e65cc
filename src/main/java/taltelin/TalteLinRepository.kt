/*
 * Stores and reads card settings for each widget in a preferences DataStore obtained from
 * SettingsStore. The card order is kept as a comma-joined string of ints, and the card type as an
 * int, each under a key suffixed with the widget id. Save and reset methods edit the store.
 * Observe methods return flows that map each preferences snapshot to the stored value or a
 * default, and treat IOException read failures as empty preferences. A separate SparseArray of
 * positions lives only in memory.
 */
package taltelin

import android.content.Context
import android.util.SparseArray
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.SettingsStore
import app.widget.gpt.CardType
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

object TalteLinRepository {
  /**
   * Not persisted; getWidgetCache returns this same instance, so every caller shares and mutates
   * it directly.
   */
  val widgetPositions = SparseArray<Int>()

  private fun buildCardOrderKey(widgetId: Int): Preferences.Key<String> {
    return stringPreferencesKey("gpt_card_order_$widgetId")
  }

  private fun buildCardTypeKey(widgetId: Int): Preferences.Key<Int> {
    return intPreferencesKey("gpt_card_type_$widgetId")
  }

  /**
   * Returned whenever no order is stored: the text, voice_mode and camera ordinals, in that order.
   */
  private fun createDefaultCardOrder(): ArrayList<Int> {
    return arrayListOf(
        CardType.text.ordinal, CardType.voice_mode.ordinal, CardType.camera.ordinal)
  }

  suspend fun saveCardOrder(context: Context, order: List<Int>, widgetId: Int) {
    val ctx: Context = context.applicationContext
    val key: Preferences.Key<String> = buildCardOrderKey(widgetId)
    // A list [2, 0, 1] is stored as "2,0,1". An empty list stores an empty string, which
    // observeCardOrder reads back as an empty list rather than the default order.
    SettingsStore.getWidgetsDataStore(context = ctx)
        .edit(
            transform = { prefs: MutablePreferences ->
              prefs[key] = order.joinToString(separator = ",")
            })
    AppLogger.debugTagged(
        tag = "GPTSettingRepo", message = "Save widget id = $widgetId, order = $order")
  }

  suspend fun saveCardType(context: Context, type: Int, widgetId: Int) {
    val ctx: Context = context.applicationContext
    val key: Preferences.Key<Int> = buildCardTypeKey(widgetId)
    SettingsStore.getWidgetsDataStore(context = ctx)
        .edit(
            transform = { prefs: MutablePreferences ->
              prefs[key] = type
            })
    AppLogger.debugTagged("GPTSettingRepo", "Save widget id = $widgetId, type = $type")
  }

  suspend fun observeCardOrder(context: Context, widgetId: Int): Flow<ArrayList<Int>> {
    val key: Preferences.Key<String> = buildCardOrderKey(widgetId)
    val ctx: Context = context.applicationContext
    return SettingsStore.getWidgetsDataStore(context = ctx)
        .data
        .catch {
          // Read failures fall back to empty preferences; anything else is rethrown.
          if (it is IOException) {
            // After this single emission the flow completes, so the map below produces one default
            // value instead of the flow failing.
            emit(emptyPreferences())
            AppLogger.errorWithThrowable(
                tag = "GPTSettingRepo", message = "Read data store error.", cause = it)
          } else {
            throw it
          }
        }
        .map { prefs ->
          val orderStr: String? = prefs[key]
          // A missing key gives the default order, and "0,,2" yields [0, 2] because empty segments
          // are dropped. A non-numeric segment makes parseInt throw, and the catch above does not
          // cover it because it sits upstream of map.
          orderStr
              ?.split(",")
              ?.filter { it.isNotEmpty() }
              ?.map { Integer.parseInt(it) }
              ?.let { ArrayList(it) }
              ?: createDefaultCardOrder()
        }
  }

  suspend fun observeCardType(context: Context, widgetId: Int): Flow<Int> {
    val key: Preferences.Key<Int> = buildCardTypeKey(widgetId)
    val ctx: Context = context.applicationContext
    // An unset or unreadable type is reported as -1.
    return SettingsStore.getWidgetsDataStore(context = ctx)
        .data
        .catch {
          // Read failures fall back to empty preferences; anything else is rethrown.
          if (it is IOException) {
            emit(emptyPreferences())
            AppLogger.errorWithThrowable(
                tag = "GPTSettingRepo", message = "Read data store error.", cause = it)
          } else {
            throw it
          }
        }
        .map { prefs: Preferences -> prefs[key] ?: -1 }
  }

  fun getWidgetCache(): SparseArray<Int> = widgetPositions

  /**
   * After removal, observeCardType emits -1 for this widget.
   */
  suspend fun resetCardType(context: Context, widgetId: Int) {
    val key: Preferences.Key<Int> = buildCardTypeKey(widgetId)
    val ctx: Context = context.applicationContext
    SettingsStore.getWidgetsDataStore(context = ctx)
        .edit(
            transform = { prefs: MutablePreferences ->
              prefs.remove(key)
            })
  }

  /**
   * After removal, observeCardOrder falls back to the default order for this widget.
   */
  suspend fun resetCardOrder(context: Context, widgetId: Int) {
    val key: Preferences.Key<String> = buildCardOrderKey(widgetId)
    val ctx: Context = context.applicationContext
    SettingsStore.getWidgetsDataStore(context = ctx)
        .edit(
            transform = { prefs: MutablePreferences ->
              prefs.remove(key)
            })
  }
}
