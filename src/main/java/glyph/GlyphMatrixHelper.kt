package glyph

import app.device.GlyphToyService
import app.matrix.GlyphMatrixFrame
import com.taltato.hearthstone.R
import kotlin.random.Random

/**
 * The finger-guess game on the matrix: the hands of R.raw.finger_guss_animation (rock, scissors,
 * paper); a press of the glyph button shuffles them and stops on a random one.
 */
class GlyphMatrixHelper(private val service: GlyphToyService) {
    companion object {
        private const val SHUFFLE_STEPS = 12
        private const val STEP_MILLIS = 60L
    }

    private val frames = ArrayList<IntArray>()
    @Volatile
    private var shuffling = false

    /** The hand shown last (an index into the animation's frames), -1 before a round. */
    var result = -1
        private set

    /** On the toy's work thread, paced as the toy's other animations are. */
    private fun shuffle() {
        repeat(SHUFFLE_STEPS) { step ->
            if (!shuffling) return
            show(frames[step % frames.size])
            Thread.sleep(STEP_MILLIS)
        }
        result = Random.nextInt(frames.size)
        show(frames[result])
        shuffling = false
    }

    fun start() {
        service.post {
            frames.clear()
            frames.addAll(service.readRawLines(R.raw.finger_guss_animation).filterNotNull())
            if (frames.isNotEmpty()) show(frames[0])
        }
    }

    fun onChange() {
        service.post {
            if (shuffling || frames.isEmpty()) return@post
            shuffling = true
            shuffle()
        }
    }

    fun destroy() {
        shuffling = false
    }

    private fun show(frame: IntArray) {
        service.setMatrixFrame(GlyphMatrixFrame.FrameBuilder().setBuffer1(frame).build(service).render())
    }
}
