package koin.start

import org.koin.core.Koin
import org.koin.core.KoinApplication

/**
 * Start a new KoinApplication instance with the given declaration
 *
 * @param appDeclaration the KoinApplication configuration
 */
fun startKoin(appDeclaration: KoinApplication.() -> Unit): KoinApplication = GlobalKoinStarter.start(appDeclaration)

/** Holds the one started Koin application. */
interface KoinStarter {
    fun start(appDeclaration: KoinApplication.() -> Unit): KoinApplication

    fun get(): Koin
}
