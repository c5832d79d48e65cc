package work.util

import android.content.Context
import androidx.work.a_2

private val TAG: String = l1.j_2.i("ProcessUtils")

private fun getProcessName(context: Context): String? = ProcessNameHelper.currentProcessName()

/**
 * Returns `true` if called from the default process for the application.
 *
 * @return `true` if the current process is the default process, `false` otherwise.
 */
fun isDefaultProcess(context: Context, configuration: a_2): Boolean {
    val processName = getProcessName(context)
    // A configured default process name takes precedence over the application's process name.
    return if (configuration.c().isNullOrEmpty()) {
        // This is an exact, case-sensitive match. A null process name matches only when the
        // compared name is also null.
        processName.equals(context.applicationInfo.processName, ignoreCase = false)
    } else processName.equals(configuration.c(), ignoreCase = false)
}
