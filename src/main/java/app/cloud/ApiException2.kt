/*
 * An exception type whose message is a required, non-null string.
 */
package app.cloud

class ApiException2(override val message: String) : Exception(message)
