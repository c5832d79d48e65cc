/*
 * Supplies the single HID-device ProfileAction, built from the HID_DEVICE profile id and its
 * connection-state broadcast action. It passes null for the active-device action, so
 * activeDeviceAction returns null.
 */
package app.bluetooth

import android.bluetooth.BluetoothProfile

class HidDeviceAction private constructor(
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
        val instance: HidDeviceAction = HidDeviceAction(
            BluetoothProfile.HID_DEVICE,
            "android.bluetooth.hiddevice.profile.action.CONNECTION_STATE_CHANGED",
            null
        )
    }
}
