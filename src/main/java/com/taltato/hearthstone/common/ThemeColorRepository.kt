/*
 * Keeps one color scheme per resource id in the widgets DataStore, under theme_color_key_pref_
 * followed by the id. getThemeColor reads the stored scheme key once; when it is missing or no
 * longer resolves to a scheme, a random scheme is picked and saved, so later calls for the same id
 * return that scheme. removeThemeColor deletes the entry, so the next read picks a new one.
 */
package com.taltato.hearthstone.common

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import colortheme.ColorScheme
import colortheme.ColorSchemeResolver

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import java.io.IOException

object ThemeColorUtil {
    private fun themeColorKey(resId: Int): Preferences.Key<String> {
        return stringPreferencesKey("theme_color_key_pref_" + resId)
    }

    private suspend fun buildThemeColorFlow(context: Context, resId: Int): Flow<String?> {
        val key = themeColorKey(resId)
        val appContext = context.applicationContext
        return SettingsStore.getWidgetsDataStore(appContext).data
            .catch { exception ->
                // Read failures fall back to empty preferences; anything else is rethrown
                if (exception is IOException) {
                    // The emitted empty preferences map to a null key, so getThemeColor goes on to
                    // pick and save a random scheme; the error is logged after emitting.
                    emit(emptyPreferences())
                    AppLogger.e("ThemeColorUtil", "getThemeColor error.", exception)
                } else {
                    throw exception
                }
            }
            .map { pref ->
                pref[key]
            }
    }

    suspend fun getThemeColor(context: Context, resId: Int): ColorScheme {
        val colorFlow = buildThemeColorFlow(context, resId)
        // first() takes the current stored value and then cancels collection, so each call reads
        // the store once rather than observing it.
        val pickedColorKey = colorFlow.first()
        return if (pickedColorKey != null) {
            ColorSchemeResolver
                .resolveColorScheme(configKey = pickedColorKey)
                ?: ColorSchemeResolver.pickRandomColorScheme().also {
                    saveThemeColor(context, resId, it.key)
                }
        } else {
            ColorSchemeResolver.pickRandomColorScheme().also {
                saveThemeColor(context, resId, it.key)
            }
        }
    }

    suspend fun removeThemeColor(context: Context, resId: Int) {
        val key = themeColorKey(resId)
        val appContext = context.applicationContext
        SettingsStore.getWidgetsDataStore(appContext).edit {
            it.remove(key)
        }
    }

    private suspend fun saveThemeColor(context: Context, resId: Int, colorKey: String) {
        val key = themeColorKey(resId)
        val appContext = context.applicationContext
        SettingsStore.getWidgetsDataStore(appContext).edit {
            it[key] = colorKey
        }
    }
}
