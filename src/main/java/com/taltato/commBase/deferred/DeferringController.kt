/*
 * Queues runnables while a deadline on the uptime clock lies ahead and runs them when endDeferring
 * clears it; outside that window runOnDeferringEnd runs work at once. Queued work does not run
 * when the window merely expires.
 */
package com.taltato.commBase.deferred

import android.os.SystemClock

class DeferringController: IDeferring {
  private var deferDeadline: Long = 0
  private var maxDeferTime: Long = 1000L
  private var deferredRunnable: MutableSet<Runnable>? = null

  override fun beginDeferring(maxDeferTime: Long) {
    this.maxDeferTime = maxDeferTime
    deferDeadline = SystemClock.uptimeMillis() + this.maxDeferTime
  }

  override fun endDeferring() {
    synchronized(this) { deferDeadline = 0 }
    executeAndClearDeferringList()
  }

  override fun isDeferring(): Boolean {
    return SystemClock.uptimeMillis() < deferDeadline
  }

  @Synchronized
  override fun runOnDeferringEnd(runnable: Runnable) {
    if (isDeferring()) {
      if (deferredRunnable == null) {
        // A set, so the same runnable queued twice runs only once.
        deferredRunnable = mutableSetOf()
      }
      deferredRunnable?.add(runnable)
    } else {
      runnable.run()
    }
  }

  @Synchronized
  override fun removeDeferringCallback(runnable: Runnable): Boolean {
    return deferredRunnable?.remove(runnable) ?: false
  }

  private fun executeAndClearDeferringList() {
    // Swaps the set out under the lock but runs it outside, so a runnable can call back into this
    // controller.
    val runnables = synchronized(this) {
      val detached = deferredRunnable
      deferredRunnable = null
      detached
    }
    runnables?.forEach { it.run() }
  }

}
