/*
 * Removes matching set elements while holding the set's own monitor, and adapts a Kotlin function
 * to java.util.function.Predicate.
 */
package app.device2

import java.util.function.Predicate

/**
 * Returns true if anything was removed; it excludes only other code that also synchronizes on this
 * set.
 */
fun <T> MutableSet<T>.removeAllMatching(action: (T) -> Boolean): Boolean = synchronized(this) { removeIf { element -> action.invokeBoolean(element) } }

private fun <T> ((T) -> Boolean).invokeBoolean(value: T): Boolean = invoke(value)

class PredicateAdapter(private val function: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(value: Any?): Boolean = function(value)
}
