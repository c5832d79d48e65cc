package app.fixtime

import android.content.ComponentName

internal object WidgetComponent {
    /**
     * The community card provider, as the card host lists its widgets.
     */
    val componentName = ComponentName(
        "com.taltato.hearthstone",
        "com.taltato.hearthstone.community.ui.CommunityWidgetProvider"
    )
}
