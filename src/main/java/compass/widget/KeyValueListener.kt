package compass.widget

/**
 * Receives the key/value events that ListenerRegistry dispatches.
 */
interface KeyValueListener {
    fun onKeyValue(key: String, value: Any)
}
