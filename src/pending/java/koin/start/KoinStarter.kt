package koin.start

import o7.b_2

/**
 * Start a new KoinApplication instance with the given declaration
 *
 * @param appDeclaration the KoinApplication configuration
 */
fun startKoin(appDeclaration: b_2.() -> Unit): b_2 = D7.b_2.a.a().start(appDeclaration)
