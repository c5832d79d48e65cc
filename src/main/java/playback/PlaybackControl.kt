package playback

/**
 * Player commands the host's media card sends to MediaPlayerService under "music_control_event".
 */
enum class PlaybackControl(val event: String) {
    PLAY("play"),
    PAUSE("pause"),
    PREVIOUS("previous"),
    NEXT("next")
}
