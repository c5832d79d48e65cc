/*
 * Key holder offering only the type key it inherits from Variant.
 */
package variants

public abstract class PendingIntentKeys {
    public companion object : Variant
}
