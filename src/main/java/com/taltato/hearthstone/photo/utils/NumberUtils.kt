/*
 * Reports whether a string is one or more ASCII digits; an empty string or a sign gives false.
 */
package com.taltato.hearthstone.photo.utils

import java.util.regex.Pattern

class NumberUtils {
    companion object {
        fun isInteger(string: String): Boolean {
            val pattern: Pattern = Pattern.compile("[0-9]+")
            return pattern.matcher(string).matches()
        }
    }
}
