/*
 * Holds an ordered list of values that callers look up by class.
 */
package parameters

import kotlin.reflect.KClass

class DefinitionParameters(private val _values: List<Any?> = arrayListOf()) {
    companion object {
    }

    /**
     * Returns the first non-null entry that is an instance of clazz, cast unchecked to T, or null
     * when none matches.
     */
    fun <T> getOrNull(clazz: KClass<*>): T? {
        return _values.firstOrNull {
            it != null && clazz.isInstance(it)
        } as? T
    }

    override fun toString(): String {
        return "DefinitionParameters${_values.toList()}"
    }
}
