/*
 * An Exception subclass that carries only a message and no cause.
 */
package errors

class DataException(msg: String): Exception(msg) {
}
