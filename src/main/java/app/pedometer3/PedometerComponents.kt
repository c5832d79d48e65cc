/*
 * Names the pedometer provider component by its package and class name.
 */
package app.pedometer3

import android.content.ComponentName

internal object PedometerComponents {
    val componentName = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.pedometer.PedometerProvider"
    )
}
