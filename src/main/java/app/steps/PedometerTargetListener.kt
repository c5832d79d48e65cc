package app.steps

/** Told by PedometerCenter when the daily step target changes. */
interface PedometerTargetListener {
    fun onTargetChanged(target: Int)
}
