/*
 * Callback told, as an Int, when a widget view's touch mode changes.
 */
package com.taltato.aiwidget

interface OnTouchModeChangedListener {

    fun onTouchModeChanged(touchable: Int)
}
