package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.Volatile
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Internal implementation class for the DataStore delegate.
 * Handles the logic of creating and caching the DataStore instance in a thread-safe manner.
 */
class DataStoreDelegate(
    private val name: String,
    private val serializer: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    // The @Volatile annotation ensures that writes to this field are immediately visible to other threads.
    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null
    /**
     * A private lock object, so no outside code can synchronize on it.
     */
    private val lock = Any()

    fun getDataStore(context: Context, property: KProperty<*>): DataStore<Preferences> {
        // The volatile read skips the lock once the store exists. Only the first callers pay for
        // synchronization.
        return cachedDataStore ?: synchronized(lock) {
            // Check again in case another thread created it while we were waiting for the lock.
            if (cachedDataStore == null) {
                // The application context keeps the cached store from holding on to the first
                // caller's context, such as an Activity.
                val applicationContext = context.applicationContext
                cachedDataStore = PreferenceDataStoreFactory.create(
                    corruptionHandler = serializer,
                    migrations = produceMigrations(applicationContext),
                    scope = scope,
                ) {
                    // The file is derived from name alone. DataStore rejects two active stores on
                    // the same file in one process, so each delegate creates its store once.
                    applicationContext.preferencesDataStoreFile(name)
                }
            }
            // Non-null here: the store was either created above or already set when checked under
            // the lock.
            cachedDataStore!!
        }
    }

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return getDataStore(thisRef, property)
    }
}
