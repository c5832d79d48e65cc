package timer

/** Told the id of the timer that ran out. */
interface TimerListener {
    fun onTimeout(id: String)
}
