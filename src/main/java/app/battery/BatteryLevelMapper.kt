package app.battery

/**
 * The battery level as dots on the matrix's round face of 489 LEDs: filled from the bottom row up,
 * each row from the start side (the right in right-to-left layouts).
 */
object BatteryLevelMapper {
    private const val SIZE = 25
    private const val FULL = 0x7F8
    /** Dots under the percentage text are dimmed so the text stands out. */
    private const val DIM = 0x2A8
    private const val MAX_CHARGING_STEPS = 3

    private fun onFace(row: Int, col: Int): Boolean {
        val dx = col - SIZE / 2
        val dy = row - SIZE / 2
        return dx * dx + dy * dy <= 156
    }

    private fun faceCells(isRtl: Boolean): List<Int> = (SIZE - 1 downTo 0).flatMap { row ->
        val cols = if (isRtl) (SIZE - 1 downTo 0) else (0 until SIZE)
        cols.filter { onFace(row, it) }.map { row * SIZE + it }
    }

    /** The steps of the charging animation at this level: one per empty row above it, at most 3. */
    fun chargingStepsFor(containDots: Int): Int = ((489 - containDots) / SIZE).coerceIn(0, MAX_CHARGING_STEPS)

    /**
     * The level's dots (dimmed when the percentage is shown over them); while charging, the
     * animation step lights that many more rows above the level.
     */
    fun renderBuffer(info: BatteryToyController.BatteryMatrixData, showDots: Boolean, isRtl: Boolean): IntArray {
        val buffer = IntArray(SIZE * SIZE)
        val cells = faceCells(isRtl)
        val level = if (showDots) DIM else FULL
        val filled = info.containDots.coerceIn(0, cells.size)
        for (i in 0 until filled) buffer[cells[i]] = level
        if (info.batteryType == BatteryToyController.BatteryType.CHARGING) {
            val extra = (info.chargingAnimatorIndex * SIZE).coerceAtMost(cells.size - filled)
            for (i in filled until filled + extra) buffer[cells[i]] = DIM / 2
        }
        return buffer
    }
}
