/*
 * Base for factories that each build the instance of one bean definition. create logs at debug
 * level, then invokes the definition with the context's scope and parameters, and on failure logs
 * the stack trace and throws a WrappedException. Factories are equal and hash alike when their
 * bean definitions match.
 */
package di

import errors.WrappedException
import org.koin.core.definition.BeanDefinition
import org.koin.core.logger.Level
import org.koin.core.parameter.emptyParametersHolder
import org.koin.mp.KoinPlatformTools

abstract class InstanceFactory(
    val beanDefinition: BeanDefinition<*>
) {

    /**
     * Resolve instance
     * @param context
     */
    open fun create(context: InstanceContext): Any {
        return with(context) {
            if (logger.isLoggable(Level.DEBUG)) {
                logger.log(Level.DEBUG, "| (+) '$beanDefinition'")
            }

            try {
                // With no parameters, an empty holder is passed, so the definition always gets
                // one.
                val params = parameters ?: emptyParametersHolder()
                // The !! turns a null result into an exception, which the catch below wraps like
                // any other failure.
                beanDefinition.definition.invoke(scope, params)!!
            } catch (e: Exception) {
                val stack = KoinPlatformTools.getStackTrace(e)
                if (logger.isLoggable(Level.ERROR)) {
                    logger.log(
                        Level.ERROR,
                        "* Instance creation error : could not create instance for '$beanDefinition': $stack"
                    )
                }
                throw WrappedException("Could not create instance for '$beanDefinition'", e)
            }
        }
    }

    abstract fun createInstance(context: InstanceContext): Any

    override fun equals(other: Any?): Boolean {
        // For a non-factory this yields null, so the definition is compared with null and the
        // result is false.
        val factory = other as? InstanceFactory
        return beanDefinition == factory?.beanDefinition
    }

    override fun hashCode(): Int {
        return beanDefinition.hashCode()
    }

    companion object
}
