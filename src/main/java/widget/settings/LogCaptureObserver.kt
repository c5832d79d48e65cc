/*
 * Content observer that, on each change with a non-null URI, reads the integer system setting
 * named by the URI's last path segment and enables NtWidgetLog only when that value equals 1.
 */
package widget.settings

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings

internal class LogCaptureObserver(private val context: Context, handler: Handler) :
    ContentObserver(handler) {
    private fun updateFromUri(uri: Uri) {
        val settingValue =
            Settings.System.getInt(context.contentResolver, uri.lastPathSegment, 0) == 1
        NtWidgetLog.setEnabled(settingValue)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        uri?.let { updateFromUri(uri) }
    }
}
