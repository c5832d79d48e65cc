/*
 * Key holder offering only the type key it inherits from Variant.
 */
package variants

public abstract class ParamKeys {
    public companion object : Variant
}
