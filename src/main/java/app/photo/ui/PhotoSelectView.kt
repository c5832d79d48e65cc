package app.photo.ui

import android.content.Context

/**
 * The screen that PhotoSelectPresenter drives: the photo list of one widget.
 */
interface PhotoSelectView {
    /** Reloads the list; scrolls to its end when photos were added. */
    fun refreshItems(scrollToBottom: Boolean, isAddFlag: Boolean)

    fun showToast(message: String)

    fun getWidgetId(): Int

    fun requireHostContext(): Context
}
