/*
 * Maps one platform PlaybackState action value to one of three supported actions, or ACTION_NONE
 * for anything else.
 */
package mediasession

import android.media.session.PlaybackState

enum class PlaybackAction(val action: Long) {
    ACTION_NONE(0L),
    ACTION_SKIP_TO_PREVIOUS(1L),
    ACTION_SKIP_TO_NEXT(2L),
    ACTION_SEEK_TO(4L);

    companion object {
        /**
         * Matches by exact equality, so a combined mask of several action bits yields ACTION_NONE,
         * and the enum's own action numbers play no part in the match.
         */
        fun fromAction(actionValue: Long) = when {
            actionValue == PlaybackState.ACTION_SKIP_TO_NEXT -> ACTION_SKIP_TO_NEXT
            actionValue == PlaybackState.ACTION_SKIP_TO_PREVIOUS -> ACTION_SKIP_TO_PREVIOUS
            actionValue == PlaybackState.ACTION_SEEK_TO -> ACTION_SEEK_TO
            else -> {
                ACTION_NONE
            }
        }
    }
}
