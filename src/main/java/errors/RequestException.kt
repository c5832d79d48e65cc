/*
 * An Exception subclass that carries only a message and no cause.
 */
package errors

class RequestException(msg: String): Exception(msg) {
}
