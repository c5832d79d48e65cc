package koin.start

import o7.a_2
import o7.b_2
import errors.d_2

/**
 * KoinApplication Starter Helper class
 */
object GlobalKoinStarter : KoinStarter {

    private var startedApplication: a_2? = null
    private var pendingApplication: b_2? = null

    private fun register(application: b_2) {
        // Only one application may ever be started. A second start throws d_2, even if the first
        // declaration failed.
        if (startedApplication != null) {
            throw d_2("A Koin Application has already been started")
        }
        pendingApplication = application
        startedApplication = application.b()
    }

    /**
     * Start a new KoinApplication instance with the given declaration
     *
     * @param appDeclaration the KoinApplication configuration
     */
    override fun start(appDeclaration: b_2.() -> Unit): b_2 = synchronized(this) {
        val app = b_2.c.a()
        // Registration happens under the lock and before the declaration runs, so two concurrent
        // starts cannot both pass the null check.
        register(app)
        app.appDeclaration()
        app.a()
        app
    }

    /**
     * Get started Koin instance, or null if none has been started
     */
    fun getOrNull(): a_2? = startedApplication

    /**
     * Get started Koin instance
     *
     * @return Koin
     */
    override fun get(): a_2 {
        return checkNotNull(startedApplication) { "KoinApplication has not been started" }
    }
}
