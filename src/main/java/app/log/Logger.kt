package app.log

import org.koin.core.logger.Level

/**
 * Abstract logger class, used the level to control the log output
 * @param level target log level
 */
abstract class Logger(private val level: Level) {
    abstract fun log(level: Level, msg: String)
    /**
     * True when lvl is at or above the configured level in Level's ordering.
     */
    fun isLoggable(lvl: Level): Boolean {
        return level <= lvl
    }
}
