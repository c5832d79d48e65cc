/*
 * Wraps android.util.Log so every entry carries the "XService-" tag prefix, with an optional
 * caller tag appended. Debug and warn output is gated: it is written only when debugEnabled is set
 * or the platform reports the bare "XService-" tag loggable at that level. Error and info calls
 * always log.
 */
package app.watch

import android.net.Uri
import android.provider.Settings
import android.util.Log

object XLog {
    /**
     * Exposed as a plain static field, so Java callers can read and set it directly without an
     * accessor.
     */
    @JvmField
    var debugEnabled: Boolean = false

    private val logCaptureKey = "nt_log_capture"
    private val logCaptureUri: Uri = Settings.System.getUriFor(logCaptureKey)


    @JvmStatic
    fun debug(message: String) {
        // The check uses the bare prefix tag, so debugEnabled set to true forces output even when
        // the platform level is off.
        if (!debugEnabled && !Log.isLoggable("XService-",Log.DEBUG)) {
            return
        }
        Log.d("XService-", message)
    }

    @JvmStatic
    fun debugWithTag(tag: String, message: String) {
        if (!debugEnabled && !Log.isLoggable("XService-",Log.DEBUG)) {
            return
        }
        // Tags concatenate without a separator, so tag "ServiceM" logs as "XService-ServiceM".
        Log.d("XService-"+tag, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e("XService-", message)
    }

    @JvmStatic
    fun errorWithTag(tag: String, message: String) {
        Log.e("XService-"+tag, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i("XService-", message)
    }

    @JvmStatic
    fun infoWithTag(tag: String, message: String) {
        Log.i("XService-"+tag, message)
    }

    @JvmStatic
    fun warn(message: String) {
        if (!debugEnabled && !Log.isLoggable("XService-",Log.WARN)) {
            return
        }
        Log.w("XService-", message)
    }

    @JvmStatic
    fun warnWithTag(tag:String,message:String){
        if (!debugEnabled && !Log.isLoggable("XService-",Log.WARN)) {
            return
        }
        Log.w("XService-"+tag, message)
    }


}
