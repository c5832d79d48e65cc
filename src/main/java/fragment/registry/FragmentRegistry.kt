/*
 * Process-wide map from an authority string to a class. Each authority may be registered once, and
 * looking up an unregistered authority throws IllegalArgumentException instead of returning null.
 */
package fragment.registry


object FragmentRegistry {

    private var registry = HashMap<String, Class<*>>()

    fun findClass(authority: String): Class<*> {
        val clazz = registry[authority]

        return clazz
            ?: throw IllegalArgumentException("$authority, fragment not find, please register first!")
    }

    fun register(authority: String, clazz: Class<*>) {
        if (registry.keys.contains(authority)) {
            // Rejects a second registration rather than silently replacing the earlier class.
            throw IllegalArgumentException("$authority, fragment already registered")
        }

        registry[authority] = clazz
    }

}
