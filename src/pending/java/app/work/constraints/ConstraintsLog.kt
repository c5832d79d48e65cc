package app.work.constraints

import app.work.log.Logger

object ConstraintsLog {
    val TAG = Logger.tagWithPrefix("WorkConstraintsTracker")
}
