/*
 * Builds a read-only Context property that lazily creates and caches a Preferences DataStore,
 * passing the name, optional corruption handler, migration producer and scope to DataStoreDelegate
 * unchanged.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.properties.ReadOnlyProperty
import androidx.datastore.core.DataStore

/**
 * Convenience function to create a Preferences DataStore instance.
 */
fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = { emptyList() },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
): ReadOnlyProperty<Context, DataStore<Preferences>> {
    // Default arguments are evaluated on each call, so each delegate made without a scope gets its
    // own IO scope with a SupervisorJob.
    return DataStoreDelegate(
        name = name,
        serializer = corruptionHandler,
        produceMigrations = produceMigrations,
        scope = scope
    )
}
