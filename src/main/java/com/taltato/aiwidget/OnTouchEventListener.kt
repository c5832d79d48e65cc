/*
 * Callback that receives the timestamp of a down touch event from a widget view.
 */
package com.taltato.aiwidget

public interface OnTouchEventListener {

    fun onDownEventTouch(timestamp: Long)

}
