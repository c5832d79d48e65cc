package koin.start

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.error.KoinApplicationAlreadyStartedException

/**
 * KoinApplication Starter Helper class
 */
object GlobalKoinStarter : KoinStarter {

    private var startedApplication: Koin? = null
    private var pendingApplication: KoinApplication? = null

    private fun register(application: KoinApplication) {
        // Only one application may ever be started. A second start throws, even if the first
        // declaration failed.
        if (startedApplication != null) {
            throw KoinApplicationAlreadyStartedException("A Koin Application has already been started")
        }
        pendingApplication = application
        startedApplication = application.koin
    }

    /**
     * Start a new KoinApplication instance with the given declaration
     *
     * @param appDeclaration the KoinApplication configuration
     */
    override fun start(appDeclaration: KoinApplication.() -> Unit): KoinApplication = synchronized(this) {
        val app = KoinApplication.init()
        // Registration happens under the lock and before the declaration runs, so two concurrent
        // starts cannot both pass the null check.
        register(app)
        app.appDeclaration()
        app.createEagerInstances()
        app
    }

    /**
     * Get started Koin instance, or null if none has been started
     */
    fun getOrNull(): Koin? = startedApplication

    /**
     * Get started Koin instance
     *
     * @return Koin
     */
    override fun get(): Koin {
        return checkNotNull(startedApplication) { "KoinApplication has not been started" }
    }
}
