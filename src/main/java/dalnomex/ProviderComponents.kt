/*
 * Holds two fixed ComponentNames, each naming the app package and the full class name of a
 * provider: one for the circle photo widget and one for the rectangle photo widget. Callers reach
 * them only through the getters.
 */
package dalnomex

import android.content.ComponentName

abstract class ProviderComponents {
    /**
     * Manage each Provider's own definition information
     */
    companion object {
        private val circleProvider: ComponentName = ComponentName(
            "com.taltato.hearthstone",
             "com.taltato.hearthstone.photo.provider.DalnoMexCircleProvider"
        )
        private val rectangleProvider: ComponentName = ComponentName(
            "com.taltato.hearthstone",
             "com.taltato.hearthstone.photo.provider.DalnoMexRectangleProvider"
        )

        fun getCircleProvider(): ComponentName {
            return circleProvider
        }

        fun getRectangleProvider(): ComponentName {
            return rectangleProvider
        }
    }
}
