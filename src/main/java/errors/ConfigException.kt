/*
 * An Exception subclass that carries only a message and no cause.
 */
package errors

class ConfigException(msg: String): Exception(msg) {
}
