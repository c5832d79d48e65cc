/*
 * Ring variant of Shape that holds only the pivot and colour it inherits.
 */
package com.taltato.hearthstone.pedometer.bean

class RingShape(pivotX: Float, pivotY: Float, color: Int) : Shape(pivotX, pivotY, color) {

}
