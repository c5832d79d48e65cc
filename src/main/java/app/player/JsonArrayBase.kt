/*
 * Wraps one JSONArray that subclasses fill; toString returns its JSON text.
 */
package app.player

import org.json.JSONArray

abstract class JsonArrayBase {
    private val array = JSONArray()

    protected fun getArray() = array

    override fun toString(): String {
        return array.toString()
    }
}
