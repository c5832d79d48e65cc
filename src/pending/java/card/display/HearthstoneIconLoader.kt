/*
 * Extension helpers that decide whether a BatteryInfo counts as low and load its icon from another
 * installed application's resources.
 */
package card.display

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import battery.BatteryInfo

object HearthstoneIconLoader {
    /**
     * True for state LOW, or for NORMAL at level 20 or below; a NORMAL level of 21 is not low.
     */
    val BatteryInfo.isLowBattery: Boolean
        get() = batteryState() == "LOW" || (batteryState() == "NORMAL" && batteryLevel() <= 20)

    fun Boolean.toInt(): Int = if (this) 1 else 0

    /**
     * outOfCase picks index 1 of iconIds, otherwise index 0; any exception, such as the package
     * not being installed, yields null.
     */
    fun BatteryInfo.loadIcon(context: Context, outOfCase: Boolean): Drawable? {
        return runCatching {
            val hearthstoneResources = context.packageManager.getResourcesForApplication("com.taltato.hearthstone")
            val resourceId = hearthstoneResources.getIdentifier(
                iconIds()?.getOrNull(outOfCase.toInt()).toString(),
                "drawable",
                "com.taltato.hearthstone"
            )
            ResourcesCompat.getDrawable(hearthstoneResources, resourceId, null)
        }.getOrNull()
    }

    enum class CaseState {
        INIT_IN_CASE,
        OUT_OF_CASE,
        OUT_OF_CASE_COUNTING,
        NORMAL,
    }
}
