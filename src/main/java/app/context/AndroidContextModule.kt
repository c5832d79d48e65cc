package app.context

import android.app.Application
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.logger.Level
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Registers [androidContext] as a singleton. An [Application] is bound to both
 * [Context] and [Application]; any other context only to [Context].
 */
@OptIn(KoinInternalApi::class)
fun KoinApplication.androidContext(androidContext: Context): KoinApplication {
    if (koin.logger.isAt(Level.INFO)) {
        koin.logger.info("[init] declare Android Context")
    }

    if (androidContext is Application) {
        koin.loadModules(listOf(module {
            single<Application> { androidContext } binds arrayOf(Context::class, Application::class)
        }))
        return this
    }

    koin.loadModules(listOf(module {
        single<Context> { androidContext }
    }))
    return this
}
