/*
 * Key holder offering only the type key it inherits from Variant.
 */
package variants

public abstract class BroadcastConfigKeys {
    public companion object : Variant
}
