/*
 * Keeps one SharePhotosManager per widget id, built on first request from the application context
 * and dropped again by release.
 */
package app.share.photo

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one [SharePhotosManager] instance per widget id.
 */
object BrareFenRegistry {
    @Volatile private var instances = ConcurrentHashMap<Int, SharePhotosManager>()

    fun getOrCreate(context: Context, widgetId: Int): SharePhotosManager {
        // The second lookup inside the lock stops two racing callers from each building a manager.
        return instances[widgetId] ?: synchronized(this) {
            instances[widgetId] ?: SharePhotosManager(context.applicationContext, widgetId)
                .also { instances[widgetId] = it }
        }
    }

    fun release(widgetId: Int) {
        instances.remove(widgetId)
    }
}
