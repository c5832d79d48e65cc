/*
 * An Exception subclass that carries only a message and no cause.
 */
package errors

class StateException(msg: String): Exception(msg) {
}
