/*
 * Declares two string constants, each equal to its own name, on a companion object that implements
 * Variant.
 */
package com.taltato.hearthstone.countdown.views

import variants.Variant

class CountDownFirstPageKey {
    companion object : Variant {
        const val startCountDownAnimation: String = "startCountDownAnimation"
        const val setWidgetId: String = "setWidgetId"
    }
}
