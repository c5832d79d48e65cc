/*
 * Media3 session callback that logs incoming player commands and media-button key codes, then
 * hands both to the library's default handling. At connection time it narrows the command set for
 * some controllers. Notification, automotive and Auto companion controllers get the default player
 * commands minus both seek-to-previous commands. Every other controller gets the library's default
 * connection result.
 */
package app.media.session

import android.content.Intent
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import news.util.AppLogger

@UnstableApi
open class MediaSessionCallback : MediaSession.Callback {
    override fun onPlayerCommandRequest(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        playerCommand: Int
    ): Int {
        AppLogger.debug("SessionCallback", "onPlayerCommandRequest playerCommand: $playerCommand")

        return super.onPlayerCommandRequest(session, controller, playerCommand)
    }

    override fun onMediaButtonEvent(
        session: MediaSession,
        controllerInfo: MediaSession.ControllerInfo,
        intent: Intent
    ): Boolean {
        // This is null when the intent has no extras, carries no key event, or the lookup fails,
        // so the log then shows null.
        val keyCode = getKeyEventFromIntent(intent)?.keyCode
        AppLogger.debug("SessionCallback", "onMediaButtonEvent keyCode: $keyCode")

        // The key code is only logged, and the return value comes from the default handling.
        return super.onMediaButtonEvent(session, controllerInfo, intent)
    }

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        return if (session.isMediaNotificationController(controller) ||
            session.isAutomotiveController(controller) ||
            session.isAutoCompanionController(controller)
        ) {
            // Controllers matched above get an adjusted set of player commands
            val availablePlayerCommands =
                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build()

            // Only the available player commands are set here, so the builder's other settings
            // stay at their defaults.
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(availablePlayerCommands)
                .build()
        } else {
            // Default commands from library
            super.onConnect(session, controller)
        }

    }

    private fun getKeyEventFromIntent(intent: Intent): KeyEvent? {
        // A missing extras bundle returns null right away, without trying the lookup.
        val extras =  intent.extras ?: return null
        return try {
            extras.getParcelable(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } catch (throwable: Throwable) {
            AppLogger.error("KeyEventError", "Failed to retrieve KeyEvent: ${throwable.message}")
            return null
        }
    }

    companion object
}
