/*
 * Matches a TrackedItem whose id() equals the target's, usable as a plain function value.
 */
package app.device2

import app.bluetooth.model.TrackedItem

class SameIdMatcher(private val target: TrackedItem) : (TrackedItem) -> Boolean {
    fun matches(item: TrackedItem): Boolean = item.id() == target.id()

    override fun invoke(item: TrackedItem): Boolean = matches(item)
}
