/*
 * Wraps Java reflection behind handles whose lookups never throw. forName, forObject and forClass
 * resolve a class through a per-ClassLoader cache and return an IReflectClass, and its getMethod,
 * getConstructor and getField return handles that are cached per class. Any failed lookup of a
 * class, method, constructor or field yields a null-object handle whose calls return null. Handles
 * built from real members make them accessible once, when created. Constructor and field handles
 * turn failures into null, but a real method handle lets invoke exceptions reach the caller.
 */
package com.taltato.hearthstone.common

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

object ReflectUtils {

    /**
     * All three entry points share this one instance, so its class cache is shared by every caller
     * in the process.
     */
    private val lookup: ClassLookup = ClassLookupImpl()

    @JvmStatic
    fun forClass(clazz: Class<*>): IReflectClass {
        return lookup.forClass(clazz)
    }

    @JvmStatic
    fun forObject(target: Any): IReflectClass {
        return lookup.forObject(target)
    }

    @JvmStatic
    fun forName(className: String): IReflectClass {
        return lookup.forName(className)
    }

    interface ClassLookup {
        fun forName(className: String): IReflectClass
        fun forObject(target: Any): IReflectClass
        fun forClass(clazz: Class<*>): IReflectClass
    }

    private class ClassLookupImpl : ClassLookup {

        /**
         * The outer key is the ClassLoader and the inner key is the fully qualified class name, so
         * the same name seen through two loaders gets two entries.
         */
        private val classCache = ConcurrentHashMap<ClassLoader, MutableMap<String, IReflectClass>>()
        /**
         * Shared fallback for every failed class lookup; member lookups on it also return handles
         * that yield null.
         */
        private val nullClass = NullReflectClass()

        override fun forName(className: String): IReflectClass {
            // Resolves the name through the loader that loaded ClassLookupImpl, so a class visible
            // only to another loader comes back as nullClass.
            return findClass(javaClass.classLoader, className)
        }

        override fun forObject(target: Any): IReflectClass {
            return forClass(target.javaClass)
        }

        override fun forClass(clazz: Class<*>): IReflectClass {
            // Reloads the class by name through its own loader; a class whose getClassLoader() is
            // null fails the null check below and gives nullClass.
            return findClass(clazz.classLoader, clazz.name)
        }

        fun findClass(
                loader: ClassLoader?,
                className: String
        ): IReflectClass {
            try {
                if (loader == null) {
                    throw ClassNotFoundException(
                            "Can not find class loader from given class name = $className"
                    )
                }
                // The first lookup for a loader creates its empty ConcurrentHashMap;
                // computeClassMap only applies createClassMap, which ignores the loader it is
                // given.
                val classMap = classCache.computeIfAbsent(loader) { k ->
                    computeClassMap(
                            { loader -> createClassMap(loader) },
                            k
                    )
                }
                var reflectClass = classMap[className]
                // The check and the put are separate steps, so concurrent first lookups of one
                // name can each build a ReflectClassImpl; the last put stays in the map.
                if (reflectClass == null) {
                    val c = loader.loadClass(className)
                    reflectClass = ReflectClassImpl(c)
                    classMap[className] = reflectClass
                }
                return reflectClass
            } catch (e: Throwable) {
                // Failures are not cached, so a name that cannot be loaded is tried again on every
                // call.
                return nullClass
            }
        }

        companion object {
            private fun createClassMap(loader: ClassLoader): MutableMap<String, IReflectClass> {
                return ConcurrentHashMap()
            }

            private fun computeClassMap(function: (ClassLoader) -> MutableMap<String, IReflectClass>, loader: ClassLoader): MutableMap<String, IReflectClass> {
                return function(loader)
            }
        }

        /**
         * Each member lookup here builds a new handle from ReflectClassDefaults rather than
         * reusing a cached one.
         */
        private class NullReflectClass : IReflectClass {
            override fun getMethod(
                    methodName: String,
                    vararg parameterTypes: Class<*>
            ): MethodHandle {
                return IReflectClass.ReflectClassDefaults.createMethod(this, methodName, *parameterTypes)
            }

            override fun getConstructor(vararg parameterTypes: Class<*>): ConstructorHandle {
                return IReflectClass.ReflectClassDefaults.createConstructor(this, *parameterTypes)
            }

            override fun getField(fieldName: String): FieldHandle {
                return IReflectClass.ReflectClassDefaults.createField(this, fieldName)
            }
        }
    }

    /**
     * One instance per loaded class, with separate caches for constructors, methods and fields and
     * one shared null handle for each kind of failed lookup.
     */
    private class ReflectClassImpl constructor(private val targetClass: Class<*>) : IReflectClass {
        private val constructorCache = ConcurrentHashMap<String, ConstructorHandle>()
        private val methodCache = ConcurrentHashMap<String, MethodHandle>()
        private val fieldCache = ConcurrentHashMap<String, FieldHandle>()
        private val nullConstructor = NullConstructor()
        private val nullMethod = NullMethod()
        private val nullField = NullField()

        override fun getMethod(
                methodName: String,
                vararg parameterTypes: Class<*>
        ): MethodHandle {
            return try {
                // Cache key: method name followed by the parameter type names
                val key = StringBuilder(methodName).let { sb ->
                    parameterTypes.forEach { sb.append(it.name) }
                    // For example, getMethod("foo", Int::class.java, String::class.java) gives the
                    // key "fooint" followed by "java.lang.String", because Int::class.java is the
                    // primitive int.
                    sb.toString()
                }
                methodCache[key] ?: run {
                    var c: Class<*>? = targetClass
                    var method: Method? = null
                    // Walks up the superclass chain with getDeclaredMethod, so private and
                    // inherited methods are found and the nearest declaration wins; interfaces are
                    // not searched.
                    while (c != null && method == null) {
                        // A failure at one level only means the method is not declared there, so
                        // the search moves up to the superclass.
                        method = try { c.getDeclaredMethod(methodName, *parameterTypes) } catch (e: Exception) { null }
                        if (method == null) {
                            c = c.superclass
                        }
                    }
                    // This exception is caught below and turned into nullMethod, and nothing is
                    // cached, so a missing method is searched for again on every call.
                    method ?: throw NoSuchMethodException(
                        "$methodName can not found with params =  ${parameterTypes.contentToString()}"
                    )
                    val m = MethodInvoker(method)
                    methodCache[key] = m
                    m
                }
            } catch (e: Throwable) {
                return nullMethod
            }
        }

        override fun getConstructor(vararg parameterTypes: Class<*>): ConstructorHandle {
            return try {
                // The key holds only the parameter type names: no arguments give an empty key, and
                // a single String gives "java.lang.String".
                val key = StringBuilder().let { sb ->
                    parameterTypes.forEach { sb.append(it.name) }
                    sb.toString()
                }
                constructorCache[key] ?: run {
                    // Unlike the method and field lookups, this uses getConstructor, which only
                    // finds public constructors declared on targetClass itself.
                    val constructor = targetClass.getConstructor(
                        *parameterTypes
                    )
                    ConstructorInvoker(constructor).apply { constructorCache[key] = this }
                }
            } catch (e: Throwable) {
                nullConstructor
            }
        }

        override fun getField(fieldName: String): FieldHandle {
            return try {
                // Keyed by field name alone, and the superclass walk stops at the nearest class
                // that declares that name, so a subclass field hides a parent field of the same
                // name.
                fieldCache[fieldName] ?: run {
                    var c: Class<*>? = targetClass
                    var field: Field? = null
                    while (c != null && field == null) {
                        field = try { c.getDeclaredField(fieldName) } catch (e: Exception) { null }
                        if (field == null) {
                            c = c.superclass
                        }
                    }
                    field ?: throw NoSuchFieldException(
                        "$fieldName can not found from the given class:$targetClass"
                    )
                    val m = FieldAccessor(field)
                    fieldCache[fieldName] = m
                    m
                }
            } catch (e: Throwable) {
                return nullField
            }
        }

        /**
         * The three null handles below delegate to the Defaults objects, so every call on them
         * returns null.
         */
        private class NullConstructor : ConstructorHandle {
            override fun newInstance(vararg args: Any): Any? {
                return ConstructorHandle.ConstructorDefaults.newInstance(this, *args)
            }
        }

        private class NullField : FieldHandle {
            override fun getValue(obj: Any?): Any? {
                return FieldHandle.FieldDefaults.getValue(this, obj)
            }
        }

        private class NullMethod : MethodHandle {
            override fun invoke(obj: Any?, vararg args: Any): Any? {
                return MethodHandle.MethodDefaults.invoke(this, obj, *args)
            }

            override fun method(): Method? {
                return MethodHandle.MethodDefaults.getMethod(this)
            }
        }
    }

    /**
     * Because a successful newInstance never returns null, a null result here always means the
     * constructor could not be called or threw.
     */
    private class ConstructorInvoker constructor(private val constructor: Constructor<*>) :
            ConstructorHandle {
        init {
            constructor.isAccessible = true
        }

        override fun newInstance(vararg args: Any): Any? {
            return try {
                constructor.newInstance(*args)
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * A null result cannot be told apart from a field that actually holds null; pass null as obj
     * for a static field.
     */
    private class FieldAccessor constructor(private val field: Field) : FieldHandle {
        init {
            field.isAccessible = true
        }

        override fun getValue(obj: Any?): Any? {
            return try {
                field.get(obj)
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Unlike the constructor and field handles, invoke does not catch errors, so bad arguments,
     * access errors and exceptions thrown by the target reach the caller.
     */
    private class MethodInvoker constructor(private val method: Method) : MethodHandle {
        init {
            method.isAccessible = true
        }

        override fun invoke(obj: Any?, vararg args: Any): Any? {
            return method.invoke(obj, *args)
        }

        override fun method(): Method {
            return method
        }
    }

    /**
     * findMethod and method are plain aliases for getMethod and share its cache.
     */
    interface IReflectClass {
        fun getMethod(methodName: String, vararg parameterTypes: Class<*>): MethodHandle

        fun getConstructor(vararg parameterTypes: Class<*>): ConstructorHandle

        fun getField(fieldName: String): FieldHandle

        fun findMethod(methodName: String, vararg parameterTypes: Class<*>): MethodHandle = getMethod(methodName, *parameterTypes)

        fun method(methodName: String, vararg parameterTypes: Class<*>): MethodHandle = getMethod(methodName, *parameterTypes)

        /**
         * These builders ignore their irc, name and type arguments; each call returns a new handle
         * whose calls all return null.
         */
        object ReflectClassDefaults {
            fun createConstructor(irc: IReflectClass, vararg parameterTypes: Class<*>): ConstructorHandle {
                return object : ConstructorHandle {
                    override fun newInstance(vararg args: Any): Any? {
                        return ConstructorHandle.ConstructorDefaults.newInstance(this, *args)
                    }
                }
            }

            fun createField(irc: IReflectClass, fieldName: String): FieldHandle {
                return object : FieldHandle {
                    override fun getValue(obj: Any?): Any? {
                        return FieldHandle.FieldDefaults.getValue(this, obj)
                    }
                }
            }

            fun createMethod(irc: IReflectClass, methodName: String, vararg parameterTypes: Class<*>): MethodHandle {
                return object : MethodHandle {
                    override fun invoke(obj: Any?, vararg args: Any): Any? {
                        return MethodHandle.MethodDefaults.invoke(this, obj, *args)
                    }

                    override fun method(): Method? {
                        return MethodHandle.MethodDefaults.getMethod(this)
                    }
                }
            }
        }
    }

    /**
     * newInstance takes non-null vararg elements, so Kotlin callers cannot pass a null argument
     * through it.
     */
    interface ConstructorHandle {
        fun newInstance(vararg args: Any): Any?

        object ConstructorDefaults {
            fun newInstance(handle: ConstructorHandle, vararg args: Any): Any? {
                return null
            }
        }
    }

    /**
     * obj may be null, which is the form used for static fields.
     */
    interface FieldHandle {
        fun getValue(obj: Any?): Any?

        object FieldDefaults {
            fun getValue(handle: FieldHandle, obj: Any?): Any? {
                return null
            }
        }
    }

    interface MethodHandle {
        fun invoke(obj: Any?, vararg args: Any): Any?
        fun method(): Method?
        fun call(obj: Any?, vararg args: Any): Any? = invoke(obj, *args)

        /**
         * Backs every null-object method handle: invoke and getMethod ignore their arguments and
         * return null.
         */
        object MethodDefaults {
            fun invoke(handle: MethodHandle, obj: Any?, vararg args: Any): Any? {
                return null
            }

            fun getMethod(handle: MethodHandle): Method? {
                return null
            }
        }
    }
}
