/*
 * Gives every Context a Preferences DataStore backed by a file named "setting". If that file
 * cannot be read as preferences, the corruption handler logs the cause and message and replaces
 * the contents with empty preferences instead of failing the read.
 */
package app.news.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import news.util.AppLogger

private val newsDataStoreDelegate = preferencesDataStore(
    "setting",
    ReplaceFileCorruptionHandler {
        AppLogger.log(
            "NewsRepository",
            "DataStore file setting is broken, replace with empty file!\n" +
                " CorruptionException: \n" +
                " cause:${it.cause} \n" +
                " message:${it.message}",
        )
        emptyPreferences()
    },
)

/**
 * Declared once at top level, so every access goes through the same delegate for this file name.
 */
val Context.newsDataStore: DataStore<Preferences> by newsDataStoreDelegate
