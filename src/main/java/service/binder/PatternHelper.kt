package service.binder

/**
 * AodTextClock ticks every second when this is true and every minute otherwise, so it reports
 * whether the pattern shows seconds: an 's' outside quoted text.
 */
object PatternHelper {
    fun hasSeconds(format: CharSequence?): Boolean {
        if (format == null) return false
        var quoted = false
        for (c in format) {
            if (c == '\'') quoted = !quoted else if (!quoted && c == 's') return true
        }
        return false
    }
}
