/*
 * Writes Android log messages under tags prefixed with NTWidget-, and gates debug output and
 * throwable-carrying errors behind a flag. The flag mirrors the nt_log_capture system setting.
 * registerLogCaptureObserver reads the setting once on the IO dispatcher, then registers a
 * LogCaptureObserver that calls setEnabled on later changes. Info messages and plain error
 * messages are written whatever the flag's value.
 */
package widget.settings

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object NtWidgetLog {
    /**
     * When true, debug and throwable errors are written even if the platform log level would
     * suppress them; it is set both from the IO coroutine and from the main-thread observer.
     */
    private var enabled = false
    private val logCaptureUri: Uri = Settings.System.getUriFor("nt_log_capture")

    val instance: NtWidgetLog get() = this

    fun logInfo(tag: String, message: String?) = info(tag, message)

    fun logError(tag: String, message: String?) = error(tag, message)

    /**
     * Info level logging with the given tag.
     */
    fun info(tag: String, message: String?) {
        Log.i("NTWidget-$tag", message!!)
    }

    fun info(message: String?) {
        Log.i("NTWidget-", message!!)
    }

    /**
     * Debug level logging, written only when log capture is enabled or debug logging is allowed.
     */
    @JvmStatic
    fun debug(tag: String, message: String?) {
        // The isLoggable check uses the bare prefix tag rather than the per-call tag, so one
        // log-level setting governs all debug output.
        if (enabled || Log.isLoggable("NTWidget-", Log.DEBUG)) Log.d(
            "NTWidget-$tag", message!!
        )
    }

    @JvmStatic
    fun error(tag: String, message: String?) {
        Log.e("NTWidget-$tag", message!!)
    }

    fun error(message: String?) {
        Log.e("NTWidget-", message!!)
    }

    @JvmStatic
    fun errorWithThrowable(tag: String, message: String?, th: Throwable?) {
        if (enabled || Log.isLoggable("NTWidget-", Log.ERROR)) Log.e(
            "NTWidget-$tag", message, th
        )
    }

    fun registerLogCaptureObserver(context: Context) {
        val contentResolver = context.applicationContext.contentResolver
        val logCaptureObserver: LogCaptureObserver =
            LogCaptureObserver(context, Handler(Looper.getMainLooper()))
        // Read the current value of the setting.
        syncLogCaptureSetting(contentResolver!!)
        // The false argument means changes to descendant URIs do not notify this observer.
        contentResolver.registerContentObserver(logCaptureUri, false, logCaptureObserver)
    }

    /**
     * Sets whether log capture is enabled.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * The read runs on the IO dispatcher, so the flag may still be false for messages logged right
     * after registration returns.
     */
    private fun syncLogCaptureSetting(resolver: ContentResolver) {
        // Reads the setting in a coroutine.
        MainScope().launch(Dispatchers.IO) {
            val settingValue =
                Settings.System.getInt(resolver, "nt_log_capture", 0) == 1
            setEnabled(settingValue)
        }
    }
}
