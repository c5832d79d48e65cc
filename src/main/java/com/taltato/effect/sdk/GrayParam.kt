/*
 * Immutable gray-effect settings with defaults; applyGrayEffect hands an instance to native code
 * as an untyped parameter.
 */
package com.taltato.effect.sdk

import androidx.annotation.Keep

@Keep
data class GrayParam(
    val factory:Float = 1f,
    val brightness:Float = 0.5f
) {

    companion object {

        const val MIN_SIZE = 0f

        const val MAX_SIZE = 100f

        const val MIN_X_FACTOR = 0f

        const val MAX_X_FACTOR = 1f
    }
}
