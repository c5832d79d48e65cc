package progress

/** A second segment of a points progress view, drawn up to [maxProgress] in its own colour. */
data class ProgressSegment(
    val maxProgress: Int,
    val progressColor: Int
)
