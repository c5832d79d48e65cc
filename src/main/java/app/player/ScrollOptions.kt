/*
 * Scroll settings, preset at construction to duration 400L and orientation 1.
 */
package app.player

class ScrollOptions : JsonObjectBase() {
    companion object {}

    init {
        with(getJson()) {
            put("duration", 400L)
            put("orientation", 1)
        }
    }
}
