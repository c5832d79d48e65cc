/*
 * Creates a ModuleDescriptor, applies the declaration block to it, and returns it.
 */
package serialization.module

import di.core.ModuleDescriptor

internal fun module(
    isRoot: Boolean = false,
    moduleDeclaration: ModuleDescriptor.() -> Unit
): ModuleDescriptor {
    return ModuleDescriptor(isRoot = isRoot).apply(moduleDeclaration)
}
