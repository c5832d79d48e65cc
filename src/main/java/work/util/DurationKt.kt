/*
 * This extension's body calls the Duration member method, because members take precedence over
 * extensions.
 */
package work.util

import java.time.Duration

fun Duration.toMillis(): Long {
    return toMillis()
}
