/*
 * Only declares two page constants, First and Second.
 */
package com.taltato.hearthstone.countdown.bean

enum class CountdownPage {
    First,
    Second
}
