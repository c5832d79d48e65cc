package app.log

/**
 * A logger with no output
 */
class NoOpLogger : Logger(LogLevel.NONE) {
    /**
     * Discards every message, whatever isLoggable reports.
     */
    override fun log(level: LogLevel, msg: String) {

    }

}
