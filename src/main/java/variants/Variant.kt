package variants

/**
 * Key holder of one kind of object in the card JSON. Every object carries its kind code
 * (app.intent.EventCodes) under the same type key.
 */
interface Variant {
    fun key(): String = "type"

    fun typeKey(): String = key()
}

/**
 * A key holder that also names an extra key.
 */
interface ExtendedVariant : Variant
