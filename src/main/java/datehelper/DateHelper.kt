package datehelper

import android.content.ComponentName

object DateHelper {
    /**
     * The date card's provider component in this package.
     */
    fun getProviderName() = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.date.provider.DateProvider"
    )
}
