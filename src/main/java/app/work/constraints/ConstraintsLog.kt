/*
 * Holds the shared WorkManager log tag for constraint-tracking messages.
 */
package app.work.constraints

import androidx.work.Logger

object ConstraintsLog {
    val TAG = Logger.tagWithPrefix("WorkConstraintsTracker")
}
