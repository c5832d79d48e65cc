/*
 * Shares two fixed ComponentName values via a companion object, each pairing one package with a
 * widget provider class name.
 */
package app.widget

import android.content.ComponentName

abstract class QuickLookWidgets {
    companion object {
        val transparentWidget = ComponentName("com.taltato.hearthstone",
            "com.taltato.hearthstone.quicklook.QLTransparentWidgetProvider")
        val cardModeWidget = ComponentName("com.taltato.hearthstone",
            "com.taltato.hearthstone.quicklook.QLCardModeWidgetProvider")
    }
}
