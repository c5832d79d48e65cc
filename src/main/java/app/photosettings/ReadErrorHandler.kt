package app.photosettings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import com.taltato.hearthstone.common.AppLogger
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

/**
 * On an [IOException] while reading, emits empty preferences and logs the error;
 * any other error is rethrown.
 */
internal class ReadErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<Preferences>,
        error: Throwable,
    ) {
        // Only an IOException emits the fallback preferences; any other error, cancellation
        // included, propagates.
        if (error is IOException) {
            // Emits before logging, so an emit failure skips the log.
            collector.emit(emptyPreferences())
            AppLogger.errorWithThrowable("PhotosSettingRepo", "Read data store error.", error)
        } else {
            throw error
        }
    }
}
