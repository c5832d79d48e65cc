/*
 * Memoizes Koin's class-name lookup per KClass in a shared map; a cache miss computes the name
 * through resolveName and stores it.
 */
package app.reflect.names

import org.koin.mp.KoinPlatformTools
import kotlin.reflect.KClass

private val nameCache: MutableMap<KClass<*>, String> = KoinPlatformTools.safeHashMap()

val KClass<*>.cachedName: String
    get() = nameCache[this] ?: resolveName()

fun KClass<*>.resolveName(): String {
    val name = KoinPlatformTools.getClassName(this)
    nameCache[this] = name
    return name
}
