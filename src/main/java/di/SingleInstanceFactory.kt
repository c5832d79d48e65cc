/*
 * Keeps one stored instance of its bean definition. createInstance builds it under a lock on this
 * factory only while none is stored, then returns the stored value on every later call.
 */
package di

import org.koin.core.definition.BeanDefinition
import org.koin.mp.KoinPlatformTools

class SingleInstanceFactory(
    beanDefinition: BeanDefinition<*>
) : InstanceFactory(beanDefinition) {

    /**
     * Single instance holder
     */
    private var instance: Any? = null

    /**
     * Resolve instance creation
     * @param context
     */
    override fun create(context: InstanceContext): Any =
        if (instance == null) {
            // Builds without storing; only createInstance saves the result into instance.
            super.create(context)
        } else {
            requireInstance()
        }

    override fun createInstance(context: InstanceContext): Any {
        KoinPlatformTools.synchronized(this) {
            // Checking inside the lock keeps two threads from both building and storing an
            // instance.
            if (!isCreated(context)) {
                instance = create(context)
            }
        }
        return requireInstance()
    }

    private fun requireInstance(): Any {
        // Throws only if nothing has been stored yet.
        return instance ?: throw IllegalStateException("Single instance created couldn't return value")
    }

    /**
     * Check is instance already created
     */
    open fun isCreated(context: InstanceContext?): Boolean = instance != null
}
