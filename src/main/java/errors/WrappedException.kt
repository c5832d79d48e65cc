/*
 * An Exception subclass that keeps a message and the given exception as its cause.
 */
package errors

class WrappedException(msg: String, parent: Exception) : Exception(msg, parent) {
}
