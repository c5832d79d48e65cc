/*
 * Collects PropertyAnimation descriptors into one JSON array, in call order.
 */
package app.player

class AnimationSet : JsonArrayBase() {
    fun playAnimations(vararg info: PropertyAnimation) {
        info.forEach { getArray().put(it) }
    }
}
