package di

import app.log.LogLevel
import definition.BeanDefinition
import errors.WrappedException
import parameters.emptyParametersHolder
import util.ExceptionUtils

abstract class InstanceFactory(
    val beanDefinition: BeanDefinition
) {

    /**
     * Resolve instance
     * @param context
     */
    open fun create(context: InstanceContext): Any {
        return with(context) {
            if (logger.isLoggable(LogLevel.DEBUG)) {
                logger.log(LogLevel.DEBUG, "| (+) '$beanDefinition'")
            }

            try {
                val params = parameters ?: emptyParametersHolder()
                beanDefinition.definition.invoke(scope, params)
            } catch (e: Exception) {
                val stack = ExceptionUtils.getStackTrace(e)
                if (logger.isLoggable(LogLevel.ERROR)) {
                    logger.log(
                        LogLevel.ERROR,
                        "* Instance creation error : could not create instance for '$beanDefinition': $stack"
                    )
                }
                throw WrappedException("Could not create instance for '$beanDefinition'", e)
            }
        }
    }

    abstract fun createInstance(context: InstanceContext): Any

    override fun equals(other: Any?): Boolean {
        val factory = other as? InstanceFactory
        return beanDefinition == factory?.beanDefinition
    }

    override fun hashCode(): Int {
        return beanDefinition.hashCode()
    }

    companion object
}
