/*
 * Key holder whose name and label hold the JSON keys type and view_id.
 */
package variants

public abstract class PagerControllerKeys {
    public companion object : Variant {
        const val name: String = "type"
        const val label: String = "view_id"
    }
}
