/*
 * Stand-in for the phone's back LED matrix with its vendor glyph service (com.taltato.thirdparty/.GlyphService,
 * bound by app.matrix.GlyphMatrixManager) and for the vendor's toy host that runs the app's glyph toys.
 * The service keeps every frame it is sent (625 brightness values, 25 x 25 row by row, 0 off to 2040 full),
 * the device the app registered and whether the matrix's timeout is on. bindToy() binds a toy service
 * as the toy host does; a Toy's press() is a press of the glyph button, aod() turns on the always-on display.
 */
package host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.matrix.GlyphMatrixManager
import app.matrix.IGlyphService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

class GlyphMatrixDevice(val context: Application = RuntimeEnvironment.getApplication()) {

    private val frames = ArrayList<IntArray>()
    @Volatile
    var device: String? = null
        private set
    @Volatile
    var timeout: Boolean? = null
        private set

    private val service = object : IGlyphService.Stub() {
        override fun register(device: String?): Boolean {
            this@GlyphMatrixDevice.device = device
            return true
        }

        override fun setEnabled(enabled: Boolean) {
            timeout = enabled
        }

        override fun setMatrixFrame(frame: IntArray?) {
            if (frame != null) synchronized(frames) { frames.add(frame.copyOf()) }
        }
    }

    fun frames(): List<IntArray> = synchronized(frames) { frames.toList() }

    fun lastFrame(): IntArray? = synchronized(frames) { frames.lastOrNull() }

    /** The glyph service answers the app's bind. */
    fun install(): GlyphMatrixDevice {
        val intent = Intent(BIND_ACTION).setPackage(PACKAGE).setComponent(ComponentName(PACKAGE, "$PACKAGE.GlyphService"))
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service)
        // The app's manager is one per process and keeps the context it was first made with: this device starts it afresh.
        ReflectionHelpers.setStaticField(GlyphMatrixManager::class.java, "instance", null)
        return this
    }

    /** A toy bound by the toy host: its service and the Messenger the host sends the toy's events to. */
    inner class Toy(val controller: ServiceController<out Service>, private val messenger: Messenger) {
        fun press() = send("change")

        fun aod() = send("aod")

        private fun send(event: String) {
            messenger.send(Message.obtain(null, 1).apply { data = Bundle().apply { putString("data", event) } })
            settle()
        }

        fun unbind() {
            controller.unbind()
            settle()
        }
    }

    fun bindToy(type: Class<out Service>): Toy {
        val intent = Intent().setClassName(context, type.name)
        val controller = Robolectric.buildService(type, intent).create()
        val binder = controller.get().onBind(intent) ?: error("${type.name} gives no binder")
        settle()
        return Toy(controller, Messenger(binder))
    }

    /** Lets [millis] pass on the device, then settles. */
    fun advanceClock(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** Runs the main looper until no frame has arrived for 300 ms (toys draw on their own threads). */
    fun settle(timeoutMillis: Long = 10_000) {
        var quiet = 0L
        var waited = 0L
        var count = -1
        while (waited < timeoutMillis && quiet < 300) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = synchronized(frames) { frames.size }
            if (now == count) quiet += 50 else quiet = 0
            count = now
            Thread.sleep(50)
            waited += 50
        }
    }

    companion object {
        const val PACKAGE = "com.taltato.thirdparty"
        const val BIND_ACTION = "com.taltato.thirdparty.bind_glyphservice"

        /** A frame as 25 lines: '#' bright, '+' dim, '.' off. */
        fun text(frame: IntArray): String = (0 until 25).joinToString("\n") { row ->
            (0 until 25).joinToString("") { col ->
                val v = frame[row * 25 + col]
                if (v >= 1020) "#" else if (v > 0) "+" else "."
            }
        }
    }
}
