package com.taltato.hearthstone.common

import kotlin.math.abs

class ClickThrottle {
    companion object {
        const val THRESHOLD = 800L // 800 ms for double-click detection
    }

    private var lastClickTime = 0L


    /**
     * The time resets only outside the window, so rapid clicks keep comparing against the first
     * accepted one. abs() also treats a clock moved back under 800 ms as a repeat.
     */
    fun isDoubleClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (abs(currentTime - lastClickTime) < THRESHOLD) {
            true // This is a double-click
        } else {
            lastClickTime = currentTime // Not a double-click, update time
            false // Not a double-click
        }
    }

    // This function checks if the current click happened within the given time window
    fun isClickWithin(time: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (abs(currentTime - lastClickTime) < time) {
            true // This is a double-click
        } else {
            lastClickTime = currentTime // Not a double-click, update time
            false // Not a double-click
        }
    }
}
