/*
 * Defines one preferences DataStore file named settings, reached through several accessors that
 * all return the same Context property.
 */
package com.taltato.hearthstone.common

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * On a corrupt file, logs the cause and replaces the contents with empty preferences instead of
 * failing reads.
 */
private val settingsStoreFactory =  ReplaceFileCorruptionHandler {
    val cause = it.cause
    val message = it.message
    AppLogger.infoTagged("ReplaceFileCorruptionHandler","CorruptionException, cause:$cause message:$message")
    emptyPreferences()
}

private val settingsDelegate = preferencesDataStore(
    name = "settings",
    corruptionHandler = settingsStoreFactory,
)

/**
 * The JvmName annotations give the getter and the two same-signature functions distinct JVM names
 * so they don't clash.
 */
@get:JvmName("widgetsDataStore")
val Context.widgetsDataStore by settingsDelegate

@JvmName("widgetsDataStoreOf")
fun getWidgetsDataStore(context: Context) = context.widgetsDataStore
@JvmName("widgetsDataStoreOfReceiver")
fun Context.getWidgetsDataStore() = widgetsDataStore

object SettingsStore {
    fun getWidgetsDataStore(context: Context) = context.widgetsDataStore
}
