package news.util

import android.util.Log

/**
 * Logger of the news and podcast service. Debug and verbose output show only while the log
 * switch (Settings.System nt_log_capture) is on, or when the "News-" tag is loggable.
 */
object AppLogger {
    private const val TAG_PREFIX = "News-"
    private var debugEnabled = false

    val instance: AppLogger get() = this
    val logger: AppLogger get() = this

    fun setDebugEnabled(enabled: Boolean) { debugEnabled = enabled }

    private fun debugOn() = debugEnabled || Log.isLoggable(TAG_PREFIX, Log.DEBUG)

    fun debug(tag: String, message: String?) { if (debugOn()) Log.d(TAG_PREFIX + tag, message.toString()) }
    fun verbose(tag: String, message: String?) { if (debugOn()) Log.v(TAG_PREFIX + tag, message.toString()) }
    fun info(tag: String, message: String?) { Log.i(TAG_PREFIX + tag, message.toString()) }
    fun warn(tag: String, message: String?) { Log.w(TAG_PREFIX + tag, message.toString()) }
    fun error(tag: String, message: String?, error: Throwable? = null) { Log.e(TAG_PREFIX + tag, message.toString(), error) }
    fun d(tag: String, message: String?) = debug(tag, message)
    fun i(tag: String, message: String?) = info(tag, message)
    fun e(tag: String, message: String?, error: Throwable? = null) = error(tag, message, error)
    fun log(message: String?) = debug("", message)
    fun log(tag: String, message: String?) = debug(tag, message)
    fun logWithTag(tag: String, message: String?) = debug(tag, message)
    fun logError(tag: String, message: String?, error: Throwable?) = error(tag, message, error)
    fun debugTagged(tag: String, message: String?) = debug(tag, message)
    fun errorTagged(tag: String, message: String?) = error(tag, message)
    fun warnTagged(tag: String, message: String?) = warn(tag, message)
}
