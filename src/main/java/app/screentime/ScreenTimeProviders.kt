/*
 * Holds four fixed component names for screen-time provider classes in one package, built once
 * when the companion is initialised. Each @JvmStatic getter returns its stored instance, so Java
 * callers can write ScreenTimeProviders.getSmallProvider() without going through Companion.
 */
package app.screentime

import android.content.ComponentName

abstract class ScreenTimeProviders {
  companion object {
    /**
     * The same ComponentName instance is returned on every call to its getter.
     */
    private val screenTimeProvider =
      ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.screentime.provider.ScreenTimeProvider",
      )
    private val middleDurationProvider =
      ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.screentime.provider.MiddleDurationScreenTimeProvider",
      )
    private val middleShapeProvider =
      ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.screentime.provider.MiddleShapeScreenTimeProvider",
      )
    private val smallProvider =
      ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.screentime.provider.SmallScreenTimeProvider"
    )

    @JvmStatic
    fun getMiddleDurationProvider(): ComponentName {
      return middleDurationProvider
    }

    @JvmStatic
    fun getMiddleShapeProvider(): ComponentName {
      return middleShapeProvider
    }

    @JvmStatic
    fun getScreenTimeProvider(): ComponentName {
      return screenTimeProvider
    }

    @JvmStatic
    fun getSmallProvider(): ComponentName {
      return smallProvider
    }
  }
}
