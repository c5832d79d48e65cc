package fragment.registry


object FragmentRegistry {

    private var registry = HashMap<String, Class<*>>()

    fun findClass(author: String): Class<*> {
        // An unknown name throws instead of returning null.
        val clazz = registry[author]

        return clazz
            ?: throw IllegalArgumentException("$author, fragment not find, please register first!")
    }

    fun register(author: String, clazz: Class<*>) {
        // A name can be registered only once. A second registration throws and never replaces the
        // first.
        if (registry.keys.contains(author)) {
            throw IllegalArgumentException("$author, fragment already registered")
        }

        registry[author] = clazz
    }

}
