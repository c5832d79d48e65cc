package app.log

/**
 * Abstract logger class, used the level to control the log output
 * @param level target log level
 */
abstract class Logger(private val level: LogLevel) {
    abstract fun log(level: LogLevel, msg: String)
    /**
     * True when lvl is at or above the configured level in LogLevel's ordering.
     */
    fun isLoggable(lvl: LogLevel): Boolean {
        return level <= lvl
    }
}
