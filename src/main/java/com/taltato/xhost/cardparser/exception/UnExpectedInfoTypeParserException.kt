/*
 * Unchecked exception carrying an optional message and cause, protected by @Keep from removal or
 * renaming by shrinkers.
 */
package com.taltato.xhost.cardparser.exception

import androidx.annotation.Keep

@Keep
class UnExpectedInfoTypeParserException(
    msg: String? = null,
    throwable: Throwable? = null
) : RuntimeException(
    msg, throwable
) {
    companion object {
        const val serialVersionUID: Long = -7034897910745775939L
    }
}
