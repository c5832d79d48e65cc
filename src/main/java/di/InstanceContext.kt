/*
 * Holds the logger, Koin scope and optional parameters a factory uses to build an instance.
 */
package di

import app.log.Logger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InstanceContext(
    val logger: Logger,
    val scope: Scope,
    val parameters: ParametersHolder? = null,
)
