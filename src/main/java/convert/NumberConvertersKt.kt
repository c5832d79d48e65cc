/*
 * Extension functions that convert numbers or numeric strings to Double, Int or Long, and return
 * null for any other type.
 */
package convert

fun Any.asDouble() : Double? = when (this) {
    is Float ->  this.toDouble()
    is Int ->  this.toDouble()
    is Long ->  this.toDouble()
    is Double ->  this
    is String -> this.toDoubleOrNull()
    else -> null
}

/**
 * Fractions truncate toward zero, so 3.9f gives 3, while "12.5" gives null.
 */
fun Any.asInt() : Int? = when (this) {
    is Float ->  this.toInt()
    is Int ->  this
    is Long ->  this.toInt()
    is Double ->  this.toInt()
    is String -> this.toIntOrNull()
    else -> null
}

fun Any.asLong() : Long? = when (this) {
    is Float ->  this.toLong()
    is Int ->  this.toLong()
    is Long ->  this
    is Double ->  this.toLong()
    is String -> this.toLongOrNull()
    else -> null
}
