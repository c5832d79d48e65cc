/*
 * Stand-in for the phone's speaker (a Robolectric shadow): Robolectric's audio track counts every frame
 * it is given as played at once, so a podcast ends as soon as its audio is written. This one plays the
 * frames at the track's sample rate on the phone's clock, while the track plays, and never more than it
 * was given, so an episode lasts as long as it is.
 */
package host

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var countedAt = 0L

    @Implementation
    override fun play() {
        countedAt = SystemClock.uptimeMillis()
        super.play()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - countedAt) * track.sampleRate / 1000
        countedAt = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
