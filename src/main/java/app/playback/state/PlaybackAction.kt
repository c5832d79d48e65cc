/*
 * Defines bit flags for player transport actions and tests a byte mask of them. Each entry holds
 * its own bit. The two public checks treat the seek bit as enough for either direction, so a
 * control can be offered when skipping is not supported but seeking is.
 */
package app.playback.state

import kotlin.experimental.and

/**
 * Action
 * @property action Long
 */
enum class PlaybackAction(val action: Long) {
    /**
     * Holds no bit, so it can stand for an empty mask; none of the checks below test it.
     */
    ACTION_NONE(0),

    /**
     * 上一首
     */
    ACTION_SKIP_TO_PREVIOUS(1),

    /**
     * 下一首
     */
    ACTION_SKIP_TO_NEXT(1L shl 1),

    /**
     *  进度信息是否可以拖动
     */
    ACTION_SEEK_TO(1L shl 2),
    ;

    companion object {
        private fun supportsSkipToNext(playbackActions: Byte): Boolean {
            // Each flag value (1, 2, 4) fits in the low byte, so toByte keeps its bit; e.g. mask 6
            // and flag 2 gives 2, which is non-zero, so the check is true.
            return (playbackActions and ACTION_SKIP_TO_NEXT.action.toByte()) != 0.toByte()
        }

        private fun supportsSkipToPrevious(playbackActions: Byte): Boolean {
            return (playbackActions and ACTION_SKIP_TO_PREVIOUS.action.toByte()) != 0.toByte()
        }

        private fun supportsSeekTo(playbackActions: Byte): Boolean {
            return (playbackActions and ACTION_SEEK_TO.action.toByte()) != 0.toByte()
        }

        fun supportsNextOrSeek(playbackActions: Byte): Boolean {
            // A mask of 4 (seek only) returns true here even though the next bit is clear.
            return supportsSkipToNext(playbackActions) || supportsSeekTo(playbackActions)
        }

        fun supportsPreviousOrSeek(playbackActions: Byte): Boolean {
            return supportsSkipToPrevious(playbackActions) || supportsSeekTo(playbackActions)
        }
    }
}
