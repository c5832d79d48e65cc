/*
 * Immutable glass-effect settings: an integer size and three float factors with defaults, plus
 * constants for a size range of 1 to 32 and a factor range of 0 to 1.
 */
package com.taltato.effect.sdk

import androidx.annotation.Keep

@Keep
data class GlassParam(
    val size:Int = 32,
    val xFactorA:Float = 0.313f,
    val xFactorB:Float = 0.202f,
    val xFactorC:Float = 0.03f
) {

    companion object {

        const val MIN_SIZE = 1f

        const val MAX_SIZE = 32f

        const val MIN_X_FACTOR = 0f

        const val MAX_X_FACTOR = 1f
    }
}
