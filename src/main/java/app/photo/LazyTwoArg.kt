/*
 * Builds a value from the first call's arguments and keeps it, using double-checked locking;
 * arguments passed in later calls are ignored.
 */
package app.photo

abstract class LazyTwoArg<T, A, B>(private val creater: (A, B) -> T) {
    @Volatile
    private var value: T? = null
    open fun getOrCreate(first: A, second: B): T {
        return value ?: synchronized(this) {
            value ?: creater(first, second).also { value = it }
        }
    }
}
