package com.taltato.commBase.deferred

/**
 * A card view the host tells about its card's visibility and removal.
 */
interface IDeferringObserver {
    fun getDeferringController(): IDeferring

    fun onCardVisibilityChanged(visibility: Boolean) {}

    fun onCardRemoved(widgetId: Int) {}
}
