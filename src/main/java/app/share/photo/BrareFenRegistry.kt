package app.share.photo

import android.content.Context

/**
 * Holds one [StepCounter] instance per widget id.
 */
object BrareFenRegistry {
    @Volatile private var instances = mutableMapOf<Int, StepCounter>()

    fun getOrCreate(context: Context, widgetId: Int): StepCounter {
        // One instance per widgetId. It is built with the application context.
        return instances[widgetId] ?: synchronized(this) {
            instances[widgetId] ?: StepCounter(context.applicationContext, widgetId)
                .also { instances[widgetId] = it }
        }
    }

    fun release(widgetId: Int) {
        // The next getOrCreate for this id builds a new instance.
        instances.remove(widgetId)
    }
}
