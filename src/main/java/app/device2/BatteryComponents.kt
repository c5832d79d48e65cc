package app.device2

import android.content.ComponentName

/** The big and the small battery card providers, whose widgets share one battery repository. */
object BatteryComponents {
    fun bigComponent() = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.battery.business.BatteryProvider"
    )

    fun smallComponent() = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.battery.business.SmallBatteryProvider"
    )
}
