package di

import app.log.Logger
import parameters.DefinitionParameters
import scope.Scope

class InstanceContext(
    val logger: Logger,
    val scope: Scope,
    val parameters: DefinitionParameters? = null,
)
