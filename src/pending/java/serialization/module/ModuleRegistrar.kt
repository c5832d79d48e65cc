/*
 * Adds the given classes to the bound types of the holder's current definition, then registers the
 * module definition under a name resolved from each class and the definition's qualifiers,
 * returning the holder.
 */
package serialization.module

import di.core.ClassNameResolver
import di.core.KoinBindingHolder
import kotlin.reflect.KClass

fun KoinBindingHolder.registerClasses(classes: Array<KClass<*>>) = apply {
    val definition = this.moduleDefinition().definition()

    definition.setBoundTypes(definition.boundTypes() + classes)
    classes.forEach {
        val className: String =
            ClassNameResolver.resolve(
                it,
                this.moduleDefinition().definition().qualifier(),
                this.moduleDefinition().definition().scopeQualifier()
            )
        registry().register(className, moduleDefinition())
    }
}
