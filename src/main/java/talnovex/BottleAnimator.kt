/*
 * Drives a short bottle animation on the glyph matrix of GlyphToyService. Construction queues
 * loading of two sets of frame buffers from raw resources and at once shows a static bottle
 * bitmap. start() proceeds only when both sets hold 16 frames and no run is active. It then posts
 * runAnimation, which steps back two frames, plays a burst of random length, a slowing sequence
 * and seven alternating frames, and finally clears the animating flag.
 */
package talnovex

import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import app.device.GlyphToyService
import app.matrix.BitmapUtils2
import app.matrix.GlyphMatrixFrame
import app.matrix.GlyphMatrixObject
import com.taltato.hearthstone.R
import kotlin.math.abs

class BottleAnimator(private val context: GlyphToyService) {
	companion object {
	}

	/**
	 * Shared cursor into the frame lists: runAnimation decrements it, playRandomFrames and
	 * playDelays advance it, and each use takes it modulo a list size.
	 */
	private var frameIndex = 16
	private var animating = false
	private val bitmapLazy = lazy{ loadBottleBitmap() }
	private val frameDelays = listOf(38, 38, 38, 50, 50, 50, 63, 63, 63, 94, 94, 94, 125, 250, 375, 500)
	private val playOrder: IntArray = intArrayOf(0, 1)
	private val noBgFrames = ArrayList<IntArray>()
	private val bgFrames = ArrayList<IntArray>()
	init {
		context.post { loadAnimations() }
		measureBitmap(getBitmap())
	}
	private fun loadAnimations() {
		noBgFrames.clear();bgFrames.clear()
		noBgFrames.addAll(context.readRawLines(R.raw.bottle_no_bg_animation).filterNotNull())
		bgFrames.addAll(context.readRawLines(R.raw.bottle_has_bg_animation).filterNotNull())
	}
	private fun loadBottleBitmap(): Bitmap {
		return BitmapUtils2.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.bottle_img_1))
	}
	private fun playAlternating() {
		// odd steps show the no-background frame, even steps the background frame
		repeat(7) {
			// Steps 1, 3 and 5 draw from bgFrames and the rest from noBgFrames, all at the same
			// frameIndex.
			val isBg = it % 2 == 1
			val frames = if (isBg) bgFrames else noBgFrames
			val frame = frames[frameIndex % bgFrames.size]
			val measuredTime = measureFrame(frame)
			val targetTime = 250L
			// Sleeps whatever remains of 250 after the value setMatrixFrame returned, never less
			// than zero.
			Thread.sleep((targetTime - measuredTime).coerceAtLeast(0))
		}
	}
	private fun playRandomFrames() {
		val count = (16..64).random()
		// count is 16 to 64, so 17 to 65 frames are shown.
		repeat(count + 1) {
			val measuredTime = measureFrame(noBgFrames[frameIndex++ % noBgFrames.size])
			val targetTime = 25
			Thread.sleep((targetTime - measuredTime).coerceAtLeast(0))
		}
	}
	private fun getBitmap(): Bitmap {
		return bitmapLazy.value
	}
	private fun playDelays() {
		frameDelays.forEach { delay ->
			val frame = noBgFrames[frameIndex++ % noBgFrames.size]
			val measuredTime = measureFrame(frame)
			Thread.sleep((delay.toLong() - measuredTime).coerceAtLeast(0))
		}
	}
	private fun runAnimation() {
		for(i in playOrder) {
			// After reset() frameIndex is 0, so the two pre-decrements give -1 and -2, and abs
			// maps them to frames 1 and 2.
			val measuredTime = measureFrame(noBgFrames[abs(--frameIndex) % noBgFrames.size])
			Thread.sleep((50-measuredTime).coerceAtLeast(0))
		}
		Thread.sleep(200)
		// Folds the cursor back into 0..15 before the later phases advance it.
		frameIndex = abs(frameIndex) % 16

		playRandomFrames()
		playDelays()
		playAlternating()
		animating = false
	}
	private fun measureFrame(frame: IntArray): Long {
		return context.setMatrixFrame(GlyphMatrixFrame.FrameBuilder().setBuffer1(frame).build(context).render())
	}
	private fun measureBitmap(bitmap: Bitmap): Long {
		val bottleObject = GlyphMatrixObject.ObjectBuilder()
			.setBitmap(bitmap)
			.setBrightness(100)
			.setPosition(0, 0)
			.setAntiAlias(true)
			.build()
		val frame = GlyphMatrixFrame.FrameBuilder()
			.setLayer1Object(bottleObject)
			.build(context)
		return context.setMatrixFrame(frame.render())
	}
	fun start() {
		if (animating) return
		// loadAnimations is posted, so until it has run both lists are empty and start() returns
		// without animating.
		if (noBgFrames.size != 16 || bgFrames.size != 16) return
		animating = true
		context.post { runAnimation() }
	}
	fun reset() { frameIndex = 0; animating = false }
}
