/*
 * Models countdown animation requests as a sealed hierarchy; each subclass carries its own
 * parameters and passes its fixed type code from CountDownAnimationType to the base type field.
 */
package com.taltato.hearthstone.countdown.bean

internal sealed class CountdownAnimation(@param:CountDownAnimationType val type: Int) {

    data class ShapeProgressAnimation(
        val duration: Long,
        val progress: Float
    ) : CountdownAnimation(CountDownAnimationType.TYPE_SHAPE_PROGRESS)

    data class ShapeChangeAnimation(
        val duration: Long,
        val shape: Int
    ) : CountdownAnimation(CountDownAnimationType.TYPE_SHAPE_CHANGE)

    /**
     * Pairs the current width, height and top margin with a target value for each.
     */
    data class DateChangeAnimation(
        val width: Int, val height: Int, val marginTop: Int,
        val targetWidth: Int, val targetHeight: Int, val targetMarginTop: Int,
        val duration: Long
    ) : CountdownAnimation(CountDownAnimationType.TYPE_DATE_CHANGE)

    /**
     * Holds the same fields as DateChangeAnimation plus a shape, under the combined type code.
     */
    data class ShapeAndDateChangeAnimation(
        val shape: Int,
        val width: Int, val height: Int, val marginTop: Int,
        val targetWidth: Int, val targetHeight: Int, val targetMarginTop: Int,
        val duration: Long
    ) : CountdownAnimation(CountDownAnimationType.TYPE_SHAPE_AND_DATE_CHANGE)
}
