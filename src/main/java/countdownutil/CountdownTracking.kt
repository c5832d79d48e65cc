package countdownutil

/**
 * What a countdown settings screen reports: a new countdown or one changed setting.
 */
object CountdownTracking {
    enum class TrackType {
        NEW_COUNTDOWN,
        SHAPE_ON_CHANGE,
        DATE_DISPLAY_ON_CHANGE,
        REMINDER_ON_CHANGE
    }
}
