/*
 * Part of the stand-in for the phone (test scope): the phone's usage history and usage access,
 * put into Robolectric's shadows as Android keeps them. A use of an app is a launcher activity of
 * that package (LauncherApps) plus its resume and pause events (UsageStatsManager), ending now or
 * some minutes ago; usage access is the app's GET_USAGE_STATS app op.
 */
package host

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Usage {
    /** Grants or takes away the app's usage access. */
    fun access(context: Context, allowed: Boolean) {
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, context.applicationInfo.uid, context.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
    }

    /** [packageName]'s main activity was on screen for [minutes] minutes, up to [endMinutesAgo] minutes ago. */
    fun use(context: Context, packageName: String, minutes: Long, endMinutesAgo: Long = 0) {
        val activity = "$packageName.MainActivity"
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        if (launcherApps.getActivityList(packageName, Process.myUserHandle()).isEmpty()) {
            val info = ActivityInfo().apply {
                this.packageName = packageName
                name = activity
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            }
            val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
            val launcherInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(LauncherActivityInfoInternal::class.java, internal)
            )
            shadowOf(launcherApps).addActivity(Process.myUserHandle(), launcherInfo)
        }
        val end = System.currentTimeMillis() - endMinutesAgo * 60_000L
        val stats = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        listOf(end - minutes * 60_000L to UsageEvents.Event.ACTIVITY_RESUMED, end to UsageEvents.Event.ACTIVITY_PAUSED).forEach { (time, type) ->
            stats.addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName).setClass(activity)
                    .setTaskRootPackage(packageName).setTimeStamp(time).setEventType(type).build()
            )
        }
    }

    /** `usage access allow|deny`, `usage <package> <minutes> [endMinutesAgo]`. */
    fun command(context: Context, args: List<String>) {
        if (args[0] == "access") access(context, args[1] == "allow")
        else use(context, args[0], args[1].toLong(), args.getOrNull(2)?.toLong() ?: 0)
    }
}
