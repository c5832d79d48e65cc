package work.util

import android.content.Context
import android.app.Application
import androidx.work.Configuration
import androidx.work.Logger

private val TAG: String = Logger.tagWithPrefix("ProcessUtils")

private fun getProcessName(context: Context): String? = Application.getProcessName()

/**
 * Returns `true` if called from the default process for the application.
 *
 * @return `true` if the current process is the default process, `false` otherwise.
 */
fun isDefaultProcess(context: Context, configuration: Configuration): Boolean {
    val processName = getProcessName(context)
    // A configured default process name takes precedence over the application's process name.
    return if (configuration.defaultProcessName.isNullOrEmpty()) {
        // This is an exact, case-sensitive match. A null process name matches only when the
        // compared name is also null.
        processName.equals(context.applicationInfo.processName, ignoreCase = false)
    } else processName.equals(configuration.defaultProcessName, ignoreCase = false)
}
