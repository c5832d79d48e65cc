/*
 * Serves other apps through a content provider with two read-only entry points: a
 * calendar-instance query and a settings call. The query checks its URI against one registered
 * numeric pattern. It hands the projection, arguments and cancellation signal to the calendar
 * source, but only when that source reports calendar permission. The call entry point returns the
 * weather and calendar switches read from default shared preferences. Both depend on fields that
 * onCreate fills; until then they are null and the methods fall back to null results or default
 * switch values.
 */
package com.taltato.hearthstone.quicklook.shared

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import androidx.preference.PreferenceManager
import app.calendar.CalendarManager
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.AppLogger

class QuickLookSharedProvider : ContentProvider() {

    companion object {
        /**
         * Exposed through getSwitchSettingsUri; uriMatcher has no entry for this path, so a query
         * on it falls to the else branch and returns null.
         */
        private val switchSettingsUri: Uri = Uri.parse("content://com.taltato.quicklook.share/query/switch_settings")

        fun getSwitchSettingsUri(): Uri {
            return switchSettingsUri
        }

    }

    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * ContentProvider.attachInfo triggers onCreate, so initialising the application before super
     * makes that state ready before onCreate reads the context.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        HearthStoneApplication.init(context.applicationContext)
        super.attachInfo(context, info)
    }

    private var calendarSource: CalendarManager? = null
    private var prefs: SharedPreferences? = null

    init {
        uriMatcher.addURI(
            "com.taltato.quicklook.share",
            "calendar/instances/when/#/#",
            1
        )
    }

    /**
     * The selection-string overload answers nothing; calendar requests are served only by the
     * Bundle-based overload below.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        queryArgs: Bundle?,
        cancellationSignal: CancellationSignal?
    ): Cursor? {
        AppLogger.infoTagged("QuickLookSharedProvider", "SystemUI query uri = $uri")
        return when (uriMatcher.match(uri)) {
            // The URI's numeric segments are not forwarded; only the projection, the bundle and
            // the signal reach queryCalendar.
            1 -> queryCalendar(projection, queryArgs, cancellationSignal)
            else -> null
        }
    }

    private fun queryCalendar(
        projection: Array<String>?,
        queryArgs: Bundle?,
        cancellationSignal: CancellationSignal?
    ): Cursor? {
        // Null when calendarSource was never set, so the "== true" test below treats a missing
        // source the same as a denied permission.
        val hasPermission = calendarSource?.hasCalendarPermission()
        AppLogger.infoTagged("QuickLookSharedProvider", "queryCalendar hasPermission = $hasPermission")
        return if (hasPermission == true) {
            // The returned cursor belongs to the caller, which must close it; a null result from
            // loadEvents is passed through unchanged.
            val cursor = calendarSource?.loadEvents(projection, queryArgs, cancellationSignal)
            AppLogger.debugTagged("QuickLookSharedProvider", "queryCalendar cursor.count = ${cursor?.count}")
            cursor
        } else {
            null
        }
    }

    /**
     * Dispatches on the method name alone; arg and extras are ignored, and any unknown method
     * yields null.
     */
    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        AppLogger.infoTagged("QuickLookSharedProvider", "QuickLookShareProvider call: $method")
        return when (method) {
            "queryQuickLookSettings" -> {
                getSwitchSettings()
            }
            else -> null
        }
    }

    private fun getSwitchSettings(): Bundle {
        // Defaults apply when prefs is null or a key was never stored, so on a fresh install this
        // returns weather=true and calendar=false.
        val weatherSwitch = prefs?.getBoolean("weather", true) ?: true
        val calendarSwitch = prefs?.getBoolean("calendar", false) ?: false
        AppLogger.infoTagged("QuickLookSharedProvider", "weatherSwitch = $weatherSwitch, calendarSwitch = $calendarSwitch")
        val bundle = Bundle()
        bundle.putBoolean("weather", weatherSwitch)
        bundle.putBoolean("calendar", calendarSwitch)
        return bundle
    }


    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Writes are not supported; insert reports no new row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * A null context leaves both fields null, yet the provider still reports a successful start by
     * returning true.
     */
    override fun onCreate(): Boolean {
        context?.let { ctx ->
            calendarSource = CalendarManager.get(ctx)
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        }

        return true
    }

    /**
     * Reports zero rows changed and never writes.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    /**
     * Reports zero rows deleted.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
