/*
 * Pairs each selectable widget shape with its drawable and name string; CountdownData stores a
 * shape as its ordinal position here.
 */
package com.taltato.hearthstone.countdown.bean

import androidx.annotation.Keep
import com.taltato.hearthstone.R

/**
 * Keep stops code shrinking from removing or renaming this enum.
 */
@Keep
enum class CountdownShape(val drawableRes: Int = 0, val stringRes: Int = 0) {
    /**
     * Add new shapes only at the end, since reordering shifts the ordinals already saved.
     */
    FIRST(R.drawable.shape_first, R.string.shape_first_bloop),
    SECOND(R.drawable.shape_second, R.string.shape_second_puff),
    THIRD(R.drawable.shape_third, R.string.shape_third_squeeze),
    FOURTH(R.drawable.shape_fourth, R.string.shape_fourth_fluff),
    FIFTH(R.drawable.shape_fifth, R.string.shape_fifth_nub),
    SIXTH(R.drawable.shape_sixth, R.string.shape_sixth_core),
    SEVENTH(R.drawable.shape_seventh, R.string.shape_seventh_screw),
    EIGHTH(R.drawable.shape_eighth, R.string.shape_eighth_stack),
    NINTH(R.drawable.shape_ninth, R.string.shape_ninth_dot),
    TENTH(R.drawable.shape_tenth, R.string.shape_tenth_hourglass),
    ELEVENTH(R.drawable.shape_eleventh, R.string.shape_eleventh_chop),
    TWELFTH(R.drawable.shape_twelfth, R.string.shape_twelfth_double),
}
