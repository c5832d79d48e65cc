package app.log

import org.koin.core.logger.Level

/**
 * A logger with no output
 */
class NoOpLogger : Logger(Level.NONE) {
    /**
     * Discards every message, whatever isLoggable reports.
     */
    override fun log(level: Level, msg: String) {

    }

}
