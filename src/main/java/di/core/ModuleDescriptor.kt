/*
 * Describes a dependency module: its instance factories indexed by a string key, its
 * single-instance factories, and links to other modules. Equality and hashing use only a randomly
 * generated id, so each instance differs from every other even when their contents match, and sets
 * of descriptors deduplicate by object.
 */
package di.core

import di.InstanceFactory
import di.SingleInstanceFactory
import org.koin.core.definition.indexKey
import org.koin.mp.KoinPlatformTools
import org.koin.mp.generateId

class ModuleDescriptor(
    val isRoot: Boolean
) {
    private val identity: String = KoinPlatformTools.generateId()
    val instanceFactories: HashSet<SingleInstanceFactory> = hashSetOf()
    val factoriesByMapping: HashMap<String, InstanceFactory> = hashMapOf()
    val secondaryModules: HashSet<ModuleDescriptor> = hashSetOf()
    val includedModules: List<ModuleDescriptor> = ArrayList()

    fun registerFactory(instanceFactory: InstanceFactory) {
        with(instanceFactory.beanDefinition) {
            // The key combines primary type, qualifier and scope qualifier, so the same type under
            // another qualifier gets its own entry.
            val mapping = indexKey(primaryType, qualifier, scopeQualifier)
            registerMapping(mapping, instanceFactory)
        }
    }

    /**
     * A HashSet, so adding a factory equal to one already present leaves the set unchanged.
     */
    fun addInstanceFactory(instanceFactory: SingleInstanceFactory) {
        instanceFactories.add(instanceFactory)
    }

    /**
     * put replaces any factory already stored under the same key without signaling it.
     */
    fun registerMapping(mapping: String, factory: InstanceFactory) {
        factoriesByMapping.put(mapping, factory)
    }
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null || ModuleDescriptor::class.java != other::class.java)
            return false

        val moduleDescriptor = other as ModuleDescriptor

        if (identity != moduleDescriptor.identity)
            return false

        return true
    }

    override fun hashCode(): Int = identity.hashCode()
}
