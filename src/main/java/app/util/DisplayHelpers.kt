/*
 * Converts dp to pixels, reads the screen height and builds a context with a fixed density and
 * font scale. withFontScaleReset pins the density to the value chosen by getStableDpi and forces
 * the font scale to 1. Layouts built from that context ignore the user's display-size and
 * font-size settings.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import com.taltato.hearthstone.common.CardLabLogger

/**
 * Display and density helpers.
 */
abstract class DisplayHelpers {
    companion object {
        fun dpToPx(context: Context, dp: Int): Int {
            // Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at
            // density 2.625 gives 26.25 + 0.5, which becomes 26.
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }

        fun getScreenHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }

        private fun getStableDpi(res: Resources): Int {
            val densityDpi = res.displayMetrics.densityDpi
            val densityDeviceStable = DisplayMetrics.DENSITY_DEVICE_STABLE
            // When the stable density reports medium (160), the current densityDpi is used
            // instead, capped at 420. For example, 480 becomes 420 and 320 stays 320.
            if (densityDeviceStable == DisplayMetrics.DENSITY_MEDIUM) {
                CardLabLogger.debugTagged("DisplayUtils", "res.displayMetrics.densityDpi:${densityDpi}, DisplayMetrics.DENSITY_DEVICE_STABLE:${densityDeviceStable}， Resources.getSystem().displayMetrics.densityDpi:${Resources.getSystem().displayMetrics.densityDpi}")
                val maxStable = DisplayMetrics.DENSITY_420
                if (densityDpi >= maxStable) {
                    return maxStable
                }
                return densityDpi
            }
            return densityDeviceStable
        }

        /**
         * Returns a context using the stable device density and a font scale of 1.
         */
        fun withFontScaleReset(context: Context): Context {
            val res = context.resources
            val config = res.configuration
            val displayMetrics = res.displayMetrics
            // When the density already equals the stable value and the font scale is 1, the same
            // context is returned and no configuration context is created.
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE && config.fontScale == 1f) {
                return context
            }
            val newDpi = getStableDpi(res)
            // Copying the configuration keeps every other setting and changes only the density and
            // font scale.
            val newConfig = Configuration(config).apply {
                densityDpi = newDpi
                fontScale = 1f
            }
            return context.createConfigurationContext(newConfig)
        }
    }
}
