/*
 * Opens the system screen where the user grants notification-listener access to
 * MediaNotificationService, and checks a package against a blocklist read from online config.
 * Opening first tries the per-listener detail settings action. If no activity handles that action,
 * it falls back to an explicit Settings component, and a failure there is logged and swallowed.
 */
package app.media

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.mediaplayer.model.MediaNotificationService

object NotificationAccessUtil {

    fun openNotificationAccessSettings(context: Context) {
        try {
            val intent = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
            val args = Bundle()
            // The extra carries the flattened component name so that the detail page can show this
            // app's listener directly.
            args.putString(
                "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                ComponentName(
                    context, MediaNotificationService::class.java
                )
                    .flattenToString()
            )
            intent.putExtras(args)
            // NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val cn = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$NotificationAccessSettingsActivity"
                )
                intent.component = cn
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings")
                context.startActivity(intent)
            } catch (ex: Exception) {
                CardLabLogger.errorTagged(
                    "NotificationServiceUtil",
                    "goSettingToAuth error: " + ex.message
                )
            }
        }
    }

    fun isMediaPlayerBlocked(pkgName: String?): Boolean{
        val blackListPkg = OnLineConfigUtils.getMediaPlayerBlackListPkg()
        // Returns false when either the package name or the blocklist is null.
        return pkgName != null && blackListPkg?.contains(pkgName) == true
    }
}
