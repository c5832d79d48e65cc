/*
 * Screen and density helpers. dp conversions scale by the display density and add 0.5 for
 * rounding, and the screen-size and view-visibility checks read the context's display metrics.
 * obtainDefaultDisplayContext returns a context whose configuration has font scale 1.0 and a
 * density chosen by obtainSmallOrNormalDpi, unless the context already matches those values.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import com.taltato.hearthstone.common.CardLabLogger

class DisplayUtils {
    companion object {
        const val TAG = "DisplayUtils"

        /**
         * 获取小号或正常dpi
         */
        private fun obtainSmallOrNormalDpi(res: Resources): Int {
            // DENSITY_DEVICE_STABLE is the device's default density, unaffected by the user's
            // display-size setting.
            var densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            // DENSITY_DEVICE_STABLE 为160时，改用 res.displayMetrics.densityDpi 判断
            if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {

                CardLabLogger.debugTagged(
                    TAG,
                    "res.displayMetrics.densityDpi:${res.displayMetrics.densityDpi}, " +
                        "DisplayMetrics.DENSITY_DEVICE_STABLE:$densityDpi， " +
                        "Resources.getSystem().displayMetrics.densityDpi:" +
                        "${Resources.getSystem().displayMetrics.densityDpi}"
                )
                // >= 420 时 会保持420
                if (res.displayMetrics.densityDpi >= 420) {
                    densityDpi = 420
                } else {
                    densityDpi = res.displayMetrics.densityDpi
                }
            }
            return densityDpi
        }

        /**
         * dp转为px
         */
        fun dpToPx(dp: Float): Float {
            // This reads system resources rather than a context, and it returns a float, so the
            // 0.5 rounds only if the caller truncates: 10 dp at density 3.0 gives 30.5.
            return dp * Resources.getSystem().displayMetrics.density + 0.5f
        }

        fun dp2px(context: Context, dp: Int): Int {
            val scale = context.resources.displayMetrics.density
            // Truncation after adding 0.5 rounds half up for positive values: 16 dp × 2.75 = 44 +
            // 0.5 gives 44.
            return (dp * scale + 0.5f).toInt()
        }

        /**
         * 获取屏幕宽度
         */
        fun getScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        /**
         * 获取屏幕高度
         */
        fun getScreenHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }

        /**
         * 视图是否完全显示在屏幕上
         */
        fun isViewFullyDisplayedOnScreen(context: Context, view: View): Boolean {
            // The bounds come from the context's display metrics, the same source as
            // getScreenWidth and getScreenHeight.
            val screenWidth = context.resources.displayMetrics.widthPixels
            val screenHeight = context.resources.displayMetrics.heightPixels

            val location = IntArray(2)
            view.getLocationOnScreen(location)

            val viewWidth = view.width
            val viewHeight = view.height

            CardLabLogger.debugTagged(
                TAG,
                "location[0]: ${location[0]}, location[1]: ${location[1]}, viewWidth: $viewWidth" +
                    ", viewHeight:$viewHeight, viewWidth+ location[0] : ${
                        (viewWidth + location[0])
                    }," +
                    " viewHeight+ location[1] : ${viewHeight + location[1]}, widthPxiel:" +
                    "$screenWidth, heightPxiel:$screenHeight"
            )
            // 判断坐标是否在屏幕范围内
            return location[0] >= 0 && location[1] >= 0 &&
                location[0] + viewWidth <= screenWidth && location[1] + viewHeight <= screenHeight
        }

        /**
         * 获取当前的显示Density值的context
         */
        fun obtainDefaultDisplayContext(context: Context): Context {
            val resources = context.resources
            val config = resources.configuration
            // A context already at the stable density with font scale 1.0 is returned unchanged.
            if (resources.displayMetrics.densityDpi ==
                DisplayMetrics.DENSITY_DEVICE_STABLE &&
                config.fontScale == 1.0f
            ) {
                return context
            }
            val densityDpi = obtainSmallOrNormalDpi(resources)
            // The configuration is copied, so the original context's configuration is not
            // modified.
            val dispatchedConfig = Configuration(config)
            dispatchedConfig.densityDpi = densityDpi
            // 字体缩放固定为 1.0f
            dispatchedConfig.fontScale = 1.0f
            // The new context's resources reflect the chosen density and fixed font scale, while
            // the passed context keeps its own.
            return context.createConfigurationContext(dispatchedConfig)
        }
    }
}
