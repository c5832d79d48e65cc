package app.bluetooth

abstract class ProfileAction(
    private val id: Int,
    private val connectChangedAction: String,
    private val activeChangedAction: String?
) {
    abstract val activeDeviceAction: String?

    abstract val connectAction: String

    abstract val profileId: Int

    /**
     * Ids follow the Android BluetoothProfile constants.
     */
    open val profileName: String
        get() = when (profileId) {
            1 -> "HEADSET"
            2 -> "A2DP"
            4 -> "HID_HOST"
            19 -> "HID_DEVICE"
            21 -> "HEARING_AID"
            22 -> "LE_AUDIO"
            else -> "UNKNOWN_PROFILE"
        }

    /**
     * Gives each known profile its own bit so masks can be ORed; unknown ids fall back to 1, the
     * HEADSET bit.
     */
    val profileMask: Int
        get() = when (profileId) {
            1 -> 1
            2 -> 2
            4 -> 32
            19 -> 16
            21 -> 4
            22 -> 8
            else -> 1
        }

    open fun dispatch(visitor: ProfileHandler) {
        visitor.onDispatch(this)
    }

    open fun accept(visitor: ProfileHandler) {
        visitor.onAccept(this)
    }
}
