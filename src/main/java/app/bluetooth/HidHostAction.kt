/*
 * Supplies the single ProfileAction for profile id 4, which ProfileAction names HID_HOST and gives
 * mask 32. It uses the input-profile connection-state action and has no active-device action.
 */
package app.bluetooth

class HidHostAction private constructor(
    private val id: Int,
    private val connectionStateAction: String,
    private val activeChangedAction: String?
) : ProfileAction(id, connectionStateAction, activeChangedAction) {

    override val connectAction: String
        get() = connectionStateAction

    override val activeDeviceAction: String?
        get() = activeChangedAction

    override val profileId: Int
        get() = id

    companion object {
        val instance: HidHostAction = HidHostAction(
            4,
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED",
            null
        )
    }
}
