/*
 * Defines the countdown display units as bit flags with label strings, so several units can be
 * combined in one Int mask.
 */
package com.taltato.hearthstone.countdown.bean

import com.taltato.hearthstone.R

enum class CountdownFormat(val value: Int, val stringResourceId: Int) {
    Years(1 shl 2, R.string.countdown_setting_format_year),
    Months(1 shl 1, R.string.countdown_setting_format_month),
    Days(1, R.string.countdown_setting_format_day);

    companion object {
        fun fromValue(value: Int): List<CountdownFormat> {
            // Mask 5 (4 or 1) yields Years then Days, in declared order; mask 0 yields an empty
            // list.
            return CountdownFormat.entries.filter { format ->
                (value and format.value) == format.value
            }
        }
    }
}
