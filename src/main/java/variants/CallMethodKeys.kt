/*
 * Key holder for call methods whose label, description, name and code hold the keys type,
 * layout_id, callback and call_params.
 */
package variants

public abstract class CallMethodKeys {
    public companion object : Variant {
        const val label: String = "type"
        const val description: String = "layout_id"
        const val name: String = "callback"
        const val code: String = "call_params"
    }
}
