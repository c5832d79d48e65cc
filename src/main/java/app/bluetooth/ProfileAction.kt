/*
 * Base for the per-profile action singletons. Subclasses supply the profile id and the broadcast
 * actions. From the id, the base derives a display name and a single-bit mask that differs for
 * each listed profile, so masks can be combined with or.
 */
package app.bluetooth

import android.bluetooth.BluetoothProfile

abstract class ProfileAction(
    private val id: Int,
    private val connectChangedAction: String,
    private val activeChangedAction: String?
) {
    abstract val activeDeviceAction: String?

    abstract val connectAction: String

    abstract val profileId: Int

    open val profileName: String
        get() = when (profileId) {
            BluetoothProfile.HEADSET -> "HEADSET"
            BluetoothProfile.A2DP -> "A2DP"
            4 -> "HID_HOST"
            BluetoothProfile.HID_DEVICE -> "HID_DEVICE"
            BluetoothProfile.HEARING_AID -> "HEARING_AID"
            BluetoothProfile.LE_AUDIO -> "LE_AUDIO"
            else -> "UNKNOWN_PROFILE"
        }

    val profileMask: Int
        get() = when (profileId) {
            // Each listed profile gets its own bit, so HEADSET and A2DP together make 1 or 2 = 3.
            BluetoothProfile.HEADSET -> 1
            BluetoothProfile.A2DP -> 2
            4 -> 32
            BluetoothProfile.HID_DEVICE -> 16
            BluetoothProfile.HEARING_AID -> 4
            BluetoothProfile.LE_AUDIO -> 8
            else -> 1
        }

    /**
     * Hands this, typed as ProfileAction, to the handler; a subclass overrides this to be matched
     * by its own type.
     */
    open fun dispatch(visitor: ProfileHandler) {
        visitor.onDispatch(this)
    }

    open fun accept(visitor: ProfileHandler) {
        visitor.onAccept(this)
    }
}
