package app.reflect.names

import D7.b_2
import kotlin.reflect.KClass

private val nameCache: MutableMap<KClass<*>, String> = b_2.f()

/**
 * A miss resolves the name once and stores it, so later reads reuse it.
 */
val KClass<*>.cachedName: String
    get() = nameCache[this] ?: resolveName()

fun KClass<*>.resolveName(): String {
    val name = b_2.d(this)
    nameCache[this] = name
    return name
}
