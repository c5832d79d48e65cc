/*
 * Shape that also carries left, top, right and bottom edge coordinates.
 */
package com.taltato.hearthstone.pedometer.bean

class Rectangle(val left: Float, val top: Float, val right: Float, val bottom: Float, pivotX: Float, pivotY: Float, color: Int) : Shape(pivotX, pivotY, color) {

}
