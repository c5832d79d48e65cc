/*
 * Groups the four countdown animation type codes on a source-only annotation that marks Int
 * parameters expected to hold one of them.
 */
package com.taltato.hearthstone.countdown.bean

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Animation type annotation for countdown view
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class CountDownAnimationType {
    companion object {
        const val TYPE_SHAPE_PROGRESS = 0x1
        const val TYPE_SHAPE_CHANGE = 0x2
        const val TYPE_DATE_CHANGE = 0x3
        const val TYPE_SHAPE_AND_DATE_CHANGE = 0x4
    }
}
