/*
 * Keeps a Koin instance alongside a private map of property values.
 */
package t7

class PropertyRegistry(private val _koin: org.koin.core.Koin) {

    /**
     * Keys may be any object; values may be null.
     */
    private val properties = HashMap<Any, Any?>()

}
