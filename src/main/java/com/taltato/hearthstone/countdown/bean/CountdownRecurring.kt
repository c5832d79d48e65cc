/*
 * Defines how a countdown repeats, each option stored as a distinct power-of-two Int with a label
 * string.
 */
package com.taltato.hearthstone.countdown.bean

import com.taltato.hearthstone.R

enum class CountdownRecurring(val value: Int, val stringResourceId: Int) {
    Never(1 shl 0, R.string.countdown_setting_recurring_never),
    Weekly(1 shl 1, R.string.countdown_setting_recurring_weekly),
    Months(1 shl 2, R.string.countdown_setting_recurring_monthly),
    Year(1 shl 3, R.string.countdown_setting_recurring_yearly),;

    companion object {
        fun fromValue(value: Int): CountdownRecurring {
            // Unknown or stale stored values fall back to Never.
            return entries.find { value == it.value } ?: Never
        }
    }
}
