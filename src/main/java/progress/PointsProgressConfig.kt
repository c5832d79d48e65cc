package progress

/** The values of a points progress view: progress out of a maximum, with its colours. */
data class PointsProgressConfig(
    val currentProgress: Int,
    val maxProgress: Int,
    val trackColor: Int,
    val progressColor: Int,
    val secondProgressInfo: ProgressSegment? = null
)
