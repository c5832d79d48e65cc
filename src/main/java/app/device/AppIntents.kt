/*
 * Wraps launch, marketplace and add-card intents in helpers that swallow failures. Lookups return
 * null and starts log an error instead of throwing; isRtl reads the layout direction from the
 * current resource configuration.
 */
package app.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.taltato.hearthstone.common.AppLogger

object AppIntents {
    /**
     * Any throwable from the package manager becomes null, so callers handle one null case that
     * also covers a package with no launch activity.
     */
    fun getLaunchIntent(context: Context, packageName: String): Intent? {
        return try {
            context.packageManager.getLaunchIntentForPackage(packageName)
        } catch (_: Throwable) {
            null
        }
    }

    fun isRtl(context: Context): Boolean {
        return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun startAddCardActivity(context: Context, packageName: String, className: String) {
        try {
            // NEW_TASK lets this start from a non-activity context; the explicit target is a fixed
            // add-item activity in a launcher package, and the card's own component travels only
            // in the cardComponentName extra.
            val intent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val componentName = ComponentName(packageName, className)
                setClassName(
                    "com.taltato.launcher",
                    "com.android.launcher3.dragndrop.AddItemActivity"
                )
                putExtra(
                    "cardComponentName",
                    componentName
                )
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.errorTagged(
                "Utils",
                "startAddCardActivity fail: com.taltato.launcher.CONFIRM_NT_CARD, ${e.message}"
            )
        }
    }

    fun startMarket(context: Context, packageName: String) {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(buildString {
                append("market://details?id=")
                append(packageName)
            }))
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.errorTagged("Utils", "startMarket fail, ${e.message}")
        }
    }
}
