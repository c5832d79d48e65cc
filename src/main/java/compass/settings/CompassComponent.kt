package compass.settings

import android.content.ComponentName

object CompassComponent {
    /**
     * The big compass card's provider, whose widget ids the provider asks the host for.
     */
    fun componentName() = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.compass.CompassProvider"
    )
}
