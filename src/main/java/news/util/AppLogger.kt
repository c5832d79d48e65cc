package news.util

/** The news and podcast service logs through the app's logger. */
typealias AppLogger = com.taltato.hearthstone.common.AppLogger
