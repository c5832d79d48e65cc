/*
 * Gives the media notification, Android Automotive and Android Auto companion controllers the
 * default player commands plus previous and next seeking, and accepts them with that set. Every
 * other controller is handled by the base MediaSessionCallback's onConnect.
 */
package playback

import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import app.media.session.MediaSessionCallback

class PodcastSessionCallback : MediaSessionCallback() {
    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        return if (session.isMediaNotificationController(controller) ||
            session.isAutomotiveController(controller) ||
            session.isAutoCompanionController(controller)
        ) {
            // The four added commands let these system controllers offer skip-previous and
            // skip-next controls.
            val playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .build()
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(playerCommands)
                .build()
        } else {
            super.onConnect(session, controller)
        }
    }

    companion object
}
