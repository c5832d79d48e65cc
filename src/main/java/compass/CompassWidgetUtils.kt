/*
 * Formats compass readings for display and keeps a record of each widget's size by widget id.
 * Coordinates are split into degrees, minutes and seconds, and distances are shown with at most
 * one decimal. English symbols keep the decimal separator a dot. sWidgetSizes is shared in-memory
 * state: storeWidgetSize writes width × height for an id, and isWidgetSizeUnchanged compares
 * against that record and replaces it when the size differs.
 */
package compass

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.util.SparseArray
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import widget.settings.NtWidgetLog

object CompassWidgetUtils {
    private val sSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
    private val sWidgetSizes = SparseArray<Int>()

    val instance: CompassWidgetUtils get() = this

    fun formatDegrees(degrees: Double): String {
        val d = Math.abs(degrees)
        val wholeDegrees = d.toInt()
        val minutes = (d - wholeDegrees) * 60.0
        // Minutes and seconds are truncated, not rounded, and the sign is dropped. For example,
        // 12.5125 gives 12, then 0.5125 × 60 = 30.75 minutes gives 30, then 0.75 × 60 = 45
        // seconds, so the result is "12°30′45″".
        return wholeDegrees.toString() + "°" + minutes.toInt().toString().padStart(2, '0') + "′" + (minutes - minutes.toInt()).times(60).toInt().toString().padStart(2, '0') + "″"
    }

    fun cardinalDirection(degrees: Double, isLongitude: Boolean): String {
        return if (isLongitude) {
            // Only values above zero count as E or N, so 0 maps to W or S.
            if (degrees > 0) "E" else "W"
        } else {
            if (degrees > 0) "N" else "S"
        }
    }

    fun formatMeters(meters: Double): String {
        // "#.#" keeps at most one decimal and drops a trailing zero: 12.0 gives "12" and 12.34
        // gives "12.3".
        return DecimalFormat("#.#", sSymbols).format(meters)
    }

    fun formatFeet(meters: Double): String {
        // 3.28 is used as feet per meter, so 100 m gives "328".
        return DecimalFormat("#.#", sSymbols).format(meters * 3.28)
    }

    fun isScreenInteractive(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    fun isWidgetSizeUnchanged(
        newOptions: Bundle?,
        appWidgetId: Int
    ): Boolean {
        val newWidth = newOptions?.getInt("width") ?: 0
        val newHeight =  newOptions?.getInt("height") ?: 0
        // Only the area is compared, so 200×100 and 100×200 count as the same size.
        val newWidgetSize = newWidth * newHeight
        // An id that was never stored reads as 0, so a first call with zero-area options returns
        // true.
        val oldWidgetSize = sWidgetSizes.get(appWidgetId) ?: 0
        if (newWidgetSize != oldWidgetSize) {
            sWidgetSizes.put(appWidgetId, newWidgetSize)
        }

        // A first call with a nonzero size records it and returns false. Repeating the call with
        // the same options then returns true.
        return newWidgetSize == oldWidgetSize
    }

    fun storeWidgetSize(newOptions: Bundle?, appWidgetId: Int) {
        val newWidth = newOptions?.getInt("width") ?: 0
        val newHeight =  newOptions?.getInt("height") ?: 0
        val newWidgetSize = newWidth * newHeight
        sWidgetSizes.put(appWidgetId, newWidgetSize)
        NtWidgetLog.info("Compass Widget onWidgetRequestUpdate: $appWidgetId, width = $newWidth, height = $newHeight")
    }
}
