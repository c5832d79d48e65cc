/*
 * Abstract extras holder: getExtras returns the one backing mutable map itself, while each
 * subclass defines get; EmptyExtras returns null for every key, whatever that map holds.
 */
package R

public abstract class ExtrasMap {

    public interface ExtrasKey

    private val extras : MutableMap<ExtrasKey, Any?> = mutableMapOf<ExtrasKey, Any?>()

    public abstract operator fun get(key: ExtrasKey): Any?

    public object EmptyExtras : ExtrasMap() {

        override fun get(key: ExtrasKey): Any? {
            return null
        }

    }

    public fun getExtras(): MutableMap<ExtrasKey, Any?> {
        return extras
    }
}
