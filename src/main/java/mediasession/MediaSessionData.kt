/*
 * Holds one media session's controller, package, track text, icons, launch intent and an active
 * flag that is read through isActive.
 */
package mediasession

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.media.session.MediaController

data class MediaSessionData(
    val controller: MediaController,
    val packageName: String,
    val artist: String?,
    val songName: String,
    val appIcon: Icon?,
    var notifLargeIcon: Icon?,
    val pendingIntent: PendingIntent?,
    private var active: Boolean
) {

    fun isActive() = active

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaSessionData) return false
        // Identity is the session token plus package only, so the same session with a changed
        // title, artist or icons still compares equal, and hashCode mixes these same two fields.
        return controller.sessionToken == other.controller.sessionToken
                && packageName == other.packageName
    }

    override fun hashCode(): Int {
        var result = controller.sessionToken.hashCode()
        result = 31 * result + packageName.hashCode()
        return result
    }
}
