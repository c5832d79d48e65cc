package timer

/** A one-shot timer under an id: start arms it, cancel disarms it. */
interface Timer {
    fun start(durationMillis: Long, listener: TimerListener)

    fun cancel()
}
