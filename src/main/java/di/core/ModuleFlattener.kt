/*
 * Walks modules depth first, adding each module and then the modules it includes before moving on
 * to the rest of the list, and returns them merged into newModules. For [A, B] where A includes C,
 * the visit order is A, C, B.
 */
package di.core

import di.InstanceFactory
import errors.StateException

fun flatten(
    modules: List<ModuleDescriptor>,
    newModules: Set<ModuleDescriptor> = emptySet()
): Set<ModuleDescriptor> {
    var seenModules: Set<ModuleDescriptor> = newModules
    var remaining = modules

    while (remaining.isNotEmpty()) {
        val head = remaining.first() ?: error("Flatten - No head element in list")
        val tail = remaining.subList(1, remaining.size)

        if (head.includedModules.isEmpty()) {
            seenModules = seenModules + head
            remaining = tail
        } else {
            remaining = head.includedModules + tail
            seenModules = seenModules + head
        }
    }

    return seenModules
}

fun throwDuplicateDefinition(factory: InstanceFactory, mapping: String): Nothing {
    throw StateException("Already existing definition for ${factory.beanDefinition} at $mapping")
}
