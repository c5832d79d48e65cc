package app.photosettings

import com.taltato.hearthstone.common.AppLogger
import java.io.IOException

/**
 * On an [IOException] while reading, emits the preferences from [K.e_2.a] and logs the error;
 * any other error is rethrown.
 */
internal class ReadErrorHandler2 {
    suspend operator fun invoke(
        collector: b7.d_2<K.d_2>,
        error: Throwable,
    ) {
        // Only an IOException emits the fallback preferences; any other error, cancellation
        // included, propagates.
        if (error is IOException) {
            // Emits before logging, so an emit failure skips the log.
            collector.emit(K.e_2.a())
            AppLogger.errorWithThrowable("PhotosSettingRepo", "Read data store error.", error)
        } else {
            throw error
        }
    }
}
