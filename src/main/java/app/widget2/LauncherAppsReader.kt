/*
 * Collects the package names of every app that has a launcher activity for the current user. An
 * app with several launcher activities appears only once, because the result is a set.
 */
package app.widget2

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process

object LauncherAppsReader {
    fun getLauncherPackages(context: Context): Set<String> {
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        return launcherApps
            .getActivityList(null, Process.myUserHandle()).stream()
            .map { it.applicationInfo.packageName }
            .toList()
            .toHashSet()
    }
}
