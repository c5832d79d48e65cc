/*
 * Open base type that gives each subtype a pivot point and an integer colour.
 */
package com.taltato.hearthstone.pedometer.bean

open class Shape(val pivotX: Float, val pivotY: Float, val color: Int) {
}
