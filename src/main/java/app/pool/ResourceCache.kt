package app.pool

import android.content.Context

/**
 * Caches one [ShareSTManager] per id.
 */
object ResourceCache {
  @Volatile
  private var cache = mutableMapOf<Int, ShareSTManager>()

  /**
   * Removing an absent id does nothing. The next obtain for a removed id creates a new instance.
   */
  fun remove(widgetId: Int) {
    synchronized(this) { cache.takeIf { cache.containsKey(widgetId) }?.remove(widgetId) }
  }

  /**
   * Returns the cached [ShareSTManager] for [widgetId], creating it on first use.
   *
   * Uses double-checked locking: a check without the lock, then a second check
   * inside the lock before a new instance is created.
   *
   * @param context Its application context is passed to a newly created instance.
   * @return The [ShareSTManager] cached for [widgetId].
   */
  fun obtain(context: Context, widgetId: Int): ShareSTManager {
    return cache[widgetId] ?: synchronized(this) {
      // Keyed by widget id, so each id keeps one instance until remove is called.
      cache[widgetId] ?: ShareSTManager(context.applicationContext, widgetId).also { cache[widgetId] = it }
    }
  }
}
