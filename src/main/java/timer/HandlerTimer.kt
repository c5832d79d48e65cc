/*
 * Implements Timer by posting one reused Runnable to a main-looper Handler, delayed by the
 * requested duration, and removing it on cancel.
 */
package timer

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

class HandlerTimer(private val id: String) : Timer {
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    private val timeoutRunnable = Runnable {
        listenerRef?.get()?.onTimeout(id)
    }
    private var listenerRef: WeakReference<TimerListener>? = null

    override fun start(durationMillis: Long, listener: TimerListener) {
        listenerRef = WeakReference(listener)
        // A repeated start while the post is pending keeps the original delay and only swaps the
        // weakly held listener. Handler.hasCallbacks needs API 29.
        if (!getHandler().hasCallbacks(timeoutRunnable)) {
            getHandler().postDelayed(timeoutRunnable, durationMillis)
        }
    }

    override fun cancel() {
        if (getHandler().hasCallbacks(timeoutRunnable)) {
            getHandler().removeCallbacks(timeoutRunnable)
        }
    }

    private fun getHandler() = handlerLazy.value

    companion object

}
