/*
 * Wraps android.util.Log so each line is tagged with the CardLab- prefix plus an optional per-call
 * tag. Debug, warning and throwable-error output prints only when isDebugEnabled is true or
 * Log.isLoggable reports that level for the bare prefix tag, while info and plain error output
 * always prints. Every alias below just forwards to d, i, e or w, so changing those four changes
 * all the aliases.
 */
package com.taltato.hearthstone.common

import android.net.Uri
import android.provider.Settings
import android.util.Log

/**
 * 应用日志记录器
 * 统一管理应用日志输出
 */
object AppLogger {

    private const val TAG_PREFIX = "CardLab-"

    // 调试模式 - 可在运行时动态修改
    var isDebugEnabled: Boolean = false
        /**
         * The JvmName keeps this setter's JVM signature from clashing with the
         * setDebugEnabled(Boolean) function below, which has the same name and parameter type.
         */
        @JvmName("setDebugEnabledValue") set(value) {
            field = value
        }

    val logCaptureUri: Uri get() = LOG_CAPTURE_URI

    fun setDebugEnabled(enabled: Boolean) { isDebugEnabled = enabled }

    private const val LOG_CAPTURE = "nt_log_capture"
    /**
     * Resolved once when the object is first used; logCaptureUri above only reads it, so both
     * return the same content URI for this system setting name.
     */
    val LOG_CAPTURE_URI: Uri = Settings.System.getUriFor(LOG_CAPTURE)

    /**
     * 调试日志
     */
    fun d(message: String?) {
        // The loggable check always uses the bare prefix, not prefix plus tag, so one log-level
        // setting on CardLab- opens debug output for every tag; a null message throws at the !!
        // below.
        if (!isDebugEnabled && !Log.isLoggable(TAG_PREFIX, Log.DEBUG)) {
            return
        }
        Log.d("${TAG_PREFIX}", message!!)
    }

    /**
     * 调试日志
     */
    fun d(tag: String, message: String?) {
        if (!isDebugEnabled && !Log.isLoggable(TAG_PREFIX, Log.DEBUG)) {
            return
        }
        Log.d("${TAG_PREFIX}${tag}", message!!)
    }

    /**
     * 信息日志
     */
    fun i(message: String?) {
        Log.i("${TAG_PREFIX}", message!!)
    }

    /**
     * 信息日志
     */
    fun i(tag: String, message: String?) {
        Log.i("${TAG_PREFIX}${tag}", message!!)
    }

    /**
     * 错误日志
     */
    fun e(message: String?) {
        Log.e("${TAG_PREFIX}", message!!)
    }

    /**
     * 错误日志
     */
    fun e(tag: String, message: String?) {
        Log.e("${TAG_PREFIX}${tag}", message!!)
    }

    fun e(tag: String, message: String?, e: Throwable?) {
        if (!isDebugEnabled && !Log.isLoggable(TAG_PREFIX, Log.ERROR)) {
            return
        }
        // Unlike the other error overloads, this one is gated and passes the message without !!,
        // so a null message reaches Log.e unchanged.
        Log.e("${TAG_PREFIX}${tag}", message, e)
    }

    /**
     * 警告日志
     */
    fun w(tag: String, message: String?) {
        if (!isDebugEnabled && !Log.isLoggable(TAG_PREFIX, Log.WARN)) {
            return
        }
        Log.w("${TAG_PREFIX}${tag}", message!!)
    }

    fun debug(message: String?) = d(message)
    fun info(message: String?) = i(message)
    fun error(message: String?) = e(message)
    fun debugTagged(tag: String, message: String?) = d(tag, message)
    fun infoTagged(tag: String, message: String?) = i(tag, message)
    fun errorTagged(tag: String, message: String?) = e(tag, message)
    fun warnTagged(tag: String, message: String?) = w(tag, message)
    fun errorWithThrowable(tag: String, message: String?, cause: Throwable?) = e(tag, message, cause)
    fun debugTag(tag: String, message: String?) = d(tag, message)
    fun logDebugTagged(tag: String, message: String?) = d(tag, message)
    fun logTagged(tag: String, message: String?) = d(tag, message)
    fun logErrorTagged(tag: String, message: String?) = e(tag, message)

    // The names the news and podcast service logs by.
    val instance: AppLogger get() = this
    val logger: AppLogger get() = this
    fun debug(tag: String, message: String?) = d(tag, message)
    fun verbose(tag: String, message: String?) = d(tag, message)
    fun info(tag: String, message: String?) = i(tag, message)
    fun warn(tag: String, message: String?) = w(tag, message)
    fun error(tag: String, message: String?, error: Throwable? = null) = e(tag, message, error)
    fun log(message: String?) = d(message)
    fun log(tag: String, message: String?) = d(tag, message)
    fun logWithTag(tag: String, message: String?) = d(tag, message)
    fun logError(tag: String, message: String?, error: Throwable?) = e(tag, message, error)
}

typealias CardLabLogger = AppLogger
