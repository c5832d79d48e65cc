package com.taltato.commBase.deferred

/**
 * Holds work back while a deferring window is open; see DeferringController.
 */
interface IDeferring {
    fun beginDeferring(maxDeferTime: Long)

    fun endDeferring()

    fun isDeferring(): Boolean

    fun runOnDeferringEnd(runnable: Runnable)

    fun removeDeferringCallback(runnable: Runnable): Boolean
}
